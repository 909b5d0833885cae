package com.jalberix.wialon_client.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.ContentAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.utils.SessionHandler;

/**
 * The units of the session; a tap opens that unit on the map.
 */
public class UnitsFragment extends BaseHeaderFragment implements SessionHandler {

    private ContentAdapter mAdapter;

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        ListView list = new ListView(getActivity());
        list.setAdapter(mAdapter = new ContentAdapter((MainActivity) getActivity()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).switchToUnitAtMapAndSecondaryMenu(id,
                        BaseHeaderFragment.HeaderType.BACK_TITLE);
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity.onPause cleared the adapter's units; the list must learn of it.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Back from a unit's view lands here: its panel must not stay over the list.
        ((MainActivity) getActivity()).setSecondaryMenuVisibility(false);
    }

    @Override
    public void onNewSession() {
        if (isAdded() && mAdapter != null) {
            ContentAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
    }
}
