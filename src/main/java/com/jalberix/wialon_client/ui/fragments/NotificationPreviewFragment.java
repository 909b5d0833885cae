/*
 * Shows one stored notification, looked up by the id in its arguments, with its name, text, time
 * and a link to its unit on the map. Building the view marks the notification read in
 * NotificationsDbHelper, which then tells its observers, such as the notifications list. An id
 * with no row leaves the layout unfilled and marks nothing.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Item;

/**
 * One stored notification over the map; showing it marks it read.
 */
public class NotificationPreviewFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notification_preview, container, false);
        NotificationsDbHelper db = NotificationsDbHelper.getInstance(getActivity());
        // With no id argument the lookup uses -1, which SQLite autoincrement ids never reach, so
        // the result is null.
        final NotificationsDbHelper.Notification n = db.getNotification(getArguments().getLong("notification_id_key", -1));
        if (n == null) {
            return root;
        }
        // named as the list names it
        ((TextView) root.findViewById(R.id.notification_name)).setText(n.name == null || n.name.isEmpty() ? n.text : n.name);
        ((TextView) root.findViewById(R.id.notification_text)).setText(n.text);
        ((TextView) root.findViewById(R.id.notification_time)).setText(TimeUtils.formatTime(n.time));

        TextView unitView = (TextView) root.findViewById(R.id.notification_unit);
        // a unit that isn't in the session gets no link, as none at all
        Item unit = n.unitId != null ? Session.getInstance().getItem(n.unitId) : null;
        if (unit != null) {
            unitView.setText(unit.getName());
            // The click reads n.unitId, which is non-null here because the unit was found with it.
            unitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).switchToUnitAtMap(n.unitId);
                }
            });
        } else {
            unitView.setVisibility(View.GONE);
        }
        // Runs each time the view is made, so a shown notification counts as read at once and
        // loses its bold style in the list.
        db.markAsRead(n.id);
        return root;
    }
}
