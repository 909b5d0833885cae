/*
 * Builds a card over the map for the unit whose id is in the "KEY_UNIT_ID" argument. Name, last
 * message time and speed are filled at once in onCreateView from the session's item, while the
 * address comes later through an asynchronous lookup. Its result is posted through
 * BaseFragment.runOnUiThread, which drops it if the fragment has already left its activity.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

/**
 * Over the map, the unit of "KEY_UNIT_ID": name, last message time, speed and address.
 */
public class UnitPreviewFragment extends BaseFragment {

    /**
     * Miles per kilometre; the mph value is rounded to a whole number, e.g. 100 km/h gives
     * Math.round(62.1371) = 62.
     */
    private static final double KMH_TO_MPH = 0.621371;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_preview, container, false);
        // Bundle.getLong without a default reads a missing key as 0.
        Unit unit = (Unit) Session.getInstance().getItem(getArguments().getLong("KEY_UNIT_ID"));
        ((TextView) view.findViewById(R.id.unit_name)).setText(unit.getName());
        ((TextView) view.findViewById(R.id.unit_time)).setText(unit.getLastMessageTime() > 0
                ? TimeUtils.formatTime(unit.getLastMessageTime()) : "");
        // 0 is metric; US and imperial both show miles.
        String speed = MemoryCache.userMeasure == 0
                ? getString(R.string.speed_kmh, unit.getSpeed())
                : getString(R.string.speed_mph, Math.round(unit.getSpeed() * KMH_TO_MPH));
        ((TextView) view.findViewById(R.id.unit_speed)).setText(speed);
        final TextView addressView = (TextView) view.findViewById(R.id.unit_address);
        AddressUtils.getAddress(unit, new ResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                // The handler may be called off the UI thread, so the text is set from a posted
                // runnable on the view captured here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressView.setText(response);
                    }
                });
            }
        });
        return view;
    }
}
