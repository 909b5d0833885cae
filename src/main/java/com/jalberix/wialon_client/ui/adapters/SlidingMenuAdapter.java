/*
 * Builds the sliding menu's rows from a string array: the first four always, then optional rows
 * switched on by BuildConfig values, each one taking the next free position. The index getters
 * give -1 for an absent row, so callers can match a tapped position against them. The unread count
 * for the current user and server is read from NotificationsDbHelper at creation and in
 * refreshNotificationCount, and is shown only on the notifications row.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding menu's rows: Units, Map, Notifications (with the unread count), Settings, then the
 * rows that BuildConfig turns on.
 */
public class SlidingMenuAdapter extends BaseAdapter {

    /**
     * Position of the Notifications row among the four fixed rows; only that row shows the count.
     */
    private static final int NOTIFICATIONS_INDEX = 2;

    private final Context mContext;

    private final List<String> mNames = new ArrayList<String>();

    /**
     * Positions of the optional rows, -1 while BuildConfig leaves them off.
     */
    private int mFeedbackIndex = -1, mHelpIndex = -1, mDashboardIndex = -1, mCustomItemIndex = -1;

    private int mNotificationCount;

    public SlidingMenuAdapter(Context context) {
        mContext = context;
        String[] names = context.getResources().getStringArray(R.array.sliding_menu_names);
        // The resource array must hold at least four names, plus the entry at position 4, 5 or 6
        // for each optional row that is enabled.
        for (int i = 0; i < 4; i++) {
            mNames.add(names[i]);
        }
        if (!TextUtils.isEmpty(BuildConfig.FEEDBACK_EMAIL)) {
            // Positions follow the rows actually added. With no feedback email but a help URL,
            // help takes position 4, and names[5] is still its label.
            mFeedbackIndex = addRow(names[4]);
        }
        if (!TextUtils.isEmpty(BuildConfig.HELP_URL)) {
            mHelpIndex = addRow(names[5]);
        }
        if (BuildConfig.DASHBOARD_ENABLED) {
            mDashboardIndex = addRow(names[6]);
        }
        if (!TextUtils.isEmpty(BuildConfig.CUSTOM_MENU_ITEM)) {
            // This row's label is the BuildConfig string itself, not an entry of the array.
            mCustomItemIndex = addRow(BuildConfig.CUSTOM_MENU_ITEM);
        }
        mNotificationCount = readNotificationCount();
    }

    private int addRow(String name) {
        mNames.add(name);
        return mNames.size() - 1;
    }

    private int readNotificationCount() {
        User user = Session.getInstance().getCurrUser();
        // With no current user the count is 0, so the badge stays hidden.
        return user == null ? 0 : NotificationsDbHelper.getInstance(mContext)
                .getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());
    }

    public void refreshNotificationCount() {
        mNotificationCount = readNotificationCount();
        // notifyDataSetChanged redraws the rows so the badge picks up the new count.
        notifyDataSetChanged();
    }

    public int getFeedBackIndex() {
        return mFeedbackIndex;
    }

    public int getHelpIndex() {
        return mHelpIndex;
    }

    public int getDashboardIndex() {
        return mDashboardIndex;
    }

    public int getCustomItemIndex() {
        return mCustomItemIndex;
    }

    @Override
    public int getCount() {
        return mNames.size();
    }

    @Override
    public String getItem(int position) {
        return mNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_sliding_menu, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.menu_item_name)).setText(getItem(position));
        TextView countView = (TextView) convertView.findViewById(R.id.menu_item_count);
        boolean showCount = position == NOTIFICATIONS_INDEX && mNotificationCount > 0;
        // Visibility is set on every bind because rows are reused: a recycled notifications row
        // shown at another position must lose its badge.
        countView.setVisibility(showCount ? View.VISIBLE : View.GONE);
        countView.setText(String.valueOf(mNotificationCount));
        return convertView;
    }
}
