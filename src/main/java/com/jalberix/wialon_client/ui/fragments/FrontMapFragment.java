/*
 * Shows, over the map, a list of the units in a tapped cluster and opens the one chosen.
 * openClusterMenu fills the list from unit ids and needs the view made in onCreateView first. A
 * tap maps the row position back to an id through mUnitIds. It then updates the unit panel if that
 * panel is visible, or opens it with a back-title header, and hides the list either way.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.wialon.core.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer over the map that holds the cluster menu: the units of a tapped cluster marker.
 */
public class FrontMapFragment extends BaseFragment {

    private ListView mClusterList;

    /**
     * Same order as the list rows, so a row position indexes it directly.
     */
    private List<Long> mUnitIds = new ArrayList<Long>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_front_map, container, false);
        mClusterList = (ListView) view.findViewById(R.id.cluster_list);
        mClusterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long unitId = mUnitIds.get(position);
                MainActivity activity = (MainActivity) getActivity();
                SecondaryMenuFragment secondaryMenu = activity.getSecondaryMenuFragment();
                // An open unit panel only switches its unit.
                if (secondaryMenu != null && secondaryMenu.isVisible()) {
                    activity.updateUnitAtMapAndSecondaryMenu(unitId);
                } else {
                    activity.switchToUnitAtMapAndSecondaryMenu(unitId,
                            BaseHeaderFragment.HeaderType.BACK_TITLE);
                }
                closeClusterMenu();
            }
        });
        return view;
    }

    public void openClusterMenu(LatLng coords, List<Long> unitIds) {
        // Copied so later changes to the caller's list cannot shift the ids under the rows.
        mUnitIds = new ArrayList<Long>(unitIds);
        List<String> names = new ArrayList<String>();
        for (Long id : mUnitIds) {
            // Names are looked up in the session in id order, so they match mUnitIds position for
            // position.
            names.add(Session.getInstance().getItem(id).getName());
        }
        mClusterList.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, names));
        mClusterList.setVisibility(View.VISIBLE);
    }

    public void closeClusterMenu() {
        // Only hides the list; mUnitIds keeps the last cluster until the next open.
        mClusterList.setVisibility(View.GONE);
    }
}
