/*
 * Lists the session's units sorted by name, showing for each one its moving or parked state from
 * the activity's EventsService and an address fetched per row. The sorted list is kept in a static
 * field shared by all adapters. It is built from the session on first use and built again after
 * clear. Addresses arrive asynchronously and are written on the UI thread only if the row still
 * shows that unit.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The units list: name, state and address of each unit of the session.
 */
public class ContentAdapter extends BaseAdapter {

    // Kept statically; null means it is built again from the session when next shown.
    private static List<Unit> sUnits;

    private final MainActivity mActivity;

    public ContentAdapter(MainActivity activity) {
        mActivity = activity;
    }

    public static void clear() {
        sUnits = null;
    }

    /**
     * The sort ignores case, so "alpha" comes before "Bravo".
     */
    private static List<Unit> getUnits() {
        if (sUnits == null) {
            sUnits = new ArrayList<Unit>(Session.getInstance().getItems(Unit.class));
            Collections.sort(sUnits, new Comparator<Unit>() {
                @Override
                public int compare(Unit a, Unit b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        }
        return sUnits;
    }

    @Override
    public int getCount() {
        return getUnits().size();
    }

    @Override
    public Unit getItem(int position) {
        return getUnits().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_unit, parent, false);
        }
        // Asking isMoving for each row also starts EventsService's repeating state refresh when it
        // is stopped. Units not yet seen show as parked.
        final Unit unit = getItem(position);
        ((TextView) convertView.findViewById(R.id.unit_name)).setText(unit.getName());
        ((TextView) convertView.findViewById(R.id.unit_state)).setText(
                mActivity.getEventsService().isMoving(unit.getId())
                        ? R.string.unit_moving : R.string.unit_parked);
        final TextView addressView = (TextView) convertView.findViewById(R.id.unit_address);
        // Cleared first so a reused row does not show the previous unit's address while the new
        // one loads.
        addressView.setText("");
        // The row may be reused for another unit before the address comes.
        addressView.setTag(unit.getId());
        // Each bind asks again, so scrolling back to a row fetches its address again. Only
        // onSuccess is handled, so on failure the row stays blank.
        AddressUtils.getAddress(unit, new ResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tag comparison drops an answer meant for a unit the row no longer
                        // shows.
                        if (unit.getId().equals(addressView.getTag())) {
                            addressView.setText(response);
                        }
                    }
                });
            }
        });
        return convertView;
    }
}
