/*
 * Shows the current user's stored notifications on this server, filtered by the unit picked in a
 * spinner whose first entry, id -1, stands for every unit. reload rebuilds both the spinner
 * entries and the list from NotificationsDbHelper. It runs on resume, on a new spinner pick, and
 * on each database change while the fragment is resumed. The observer is registered in onResume
 * and removed in onPause, and changes made while paused are picked up by the reload in the next
 * onResume. A tapped row opens that notification on the map by its id.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.User;

import java.util.List;

/**
 * The stored notifications of the current user for the unit picked in the spinner (or all units).
 */
public class NotificationsFragment extends BaseHeaderFragment {

    private Spinner mSpinner;
    private TabListAdapter mTabAdapter;
    private ArrayAdapter<NotificationsDbHelper.Notification> mListAdapter;
    /**
     * The unit being shown. setContent sets it before any reload, and reload reads its id.
     */
    private TabListAdapter.TabListItem mTabItem;

    private final NotificationsDbHelper.NotificationsObserver mObserver =
            new NotificationsDbHelper.NotificationsObserver() {
                @Override
                public void onNew(long id) {
                    // onChange follows every insert, and it reloads.
                }

                @Override
                public void onChange() {
                    // May be called from any thread; views are touched on the UI thread only.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A change that lands after onPause, before this runnable runs, is
                            // dropped here; the next onResume reloads anyway.
                            if (isResumed()) {
                                reload();
                            }
                        }
                    });
                }
            };

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        // A missing arguments bundle is treated the same as a bundle without the item.
        mTabItem = getArguments() == null ? null
                : (TabListAdapter.TabListItem) getArguments().getSerializable("tab_list_item");
        // Opened from the menu there is no item: show all units.
        if (mTabItem == null) {
            mTabItem = new TabListAdapter.TabListItem(-1, getString(R.string.all_units));
        }

        mSpinner = (Spinner) root.findViewById(R.id.notifications_units);
        mTabAdapter = new TabListAdapter(getActivity());
        mSpinner.setAdapter(mTabAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TabListAdapter.TabListItem item = mTabAdapter.getItem(position);
                // Setting the selection in reload fires this too; only a new unit reloads.
                if (item.id != mTabItem.id) {
                    mTabItem = item;
                    reload();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ListView list = (ListView) root.findViewById(R.id.notifications_list);
        list.setEmptyView(root.findViewById(R.id.notifications_empty));
        // Resource 0 is never used, because getView inflates its own rows.
        mListAdapter = new ArrayAdapter<NotificationsDbHelper.Notification>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);
                NotificationsDbHelper.Notification n = getItem(position);
                TextView name = (TextView) row.findViewById(R.id.notification_name);
                // A notification without a name shows its text as the title.
                name.setText(n.name == null || n.name.isEmpty() ? n.text : n.name);
                // Unread notifications stand out in bold.
                name.setTypeface(null, n.read ? Typeface.NORMAL : Typeface.BOLD);
                ((TextView) row.findViewById(R.id.notification_text)).setText(n.text);
                ((TextView) row.findViewById(R.id.notification_time)).setText(TimeUtils.formatTime(n.time));
                return row;
            }
        };
        list.setAdapter(mListAdapter);
        // The row's notification id, not its position, is what goes to the map.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).switchToNotificationAtMap(mListAdapter.getItem(position).id);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so only a resumed fragment listens.
        NotificationsDbHelper.getInstance(getActivity()).addObserver(mObserver);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationsDbHelper.getInstance(getActivity()).removeObserver(mObserver);
    }

    /**
     * Fills the spinner ("All units", then each unit with notifications) and the list.
     */
    private void reload() {
        NotificationsDbHelper db = NotificationsDbHelper.getInstance(getActivity());
        int serverHash = PushUtils.getCurrentServerHashCode();
        User user = Session.getInstance().getCurrUser();
        // With no current user, the queries match rows stored with a NULL user id.
        Long userId = user != null ? user.getId() : null;

        List<Long> units = db.getUnitsWithNotifications(serverHash, userId);
        // A unit opened directly stays in the spinner even without notifications.
        if (mTabItem.id != -1 && !units.contains(mTabItem.id)) {
            // Added at the end, after the ascending ids from the database.
            units.add(mTabItem.id);
        }
        mTabAdapter.clear();
        mTabAdapter.add(new TabListAdapter.TabListItem(-1, getString(R.string.all_units)));
        // Position 0 is "All units", which stays selected when mTabItem.id is -1.
        int selected = 0;
        for (Long unitId : units) {
            // The Long is unboxed against the long id, so values are compared, not references. The
            // count before the add is the new entry's position: after "All units" and two units,
            // the third unit lands at position 3.
            if (unitId == mTabItem.id) {
                selected = mTabAdapter.getCount();
            }
            Item unit = Session.getInstance().getItem(unitId);
            // A unit not in the session shows its id as its name.
            mTabAdapter.add(new TabListAdapter.TabListItem(unitId, unit != null ? unit.getName() : String.valueOf(unitId)));
        }
        // This can fire onItemSelected, and the id check there keeps it from reloading again.
        mSpinner.setSelection(selected);

        mListAdapter.clear();
        // An mTabItem.id of -1 makes getNotifications return the rows of every unit.
        mListAdapter.addAll(db.getNotifications(serverHash, userId, mTabItem.id));
    }
}
