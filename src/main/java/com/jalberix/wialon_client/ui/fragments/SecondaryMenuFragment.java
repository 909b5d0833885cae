package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

/**
 * The panel over the map for the unit of "unit_id_key": its name in the header, last message
 * time, address, and a bottom part holding the unit's timeline.
 */
public class SecondaryMenuFragment extends BaseHeaderFragment implements SessionHandler {

    private TextView mTimeView;

    private TextView mAddressView;

    private View mBottomMenu;

    private TimelineFragment mTimeline;

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_secondary_menu, container, false);
        mTimeView = (TextView) view.findViewById(R.id.unit_time);
        mAddressView = (TextView) view.findViewById(R.id.unit_address);
        mBottomMenu = view.findViewById(R.id.timeline_container);
        view.findViewById(R.id.bottom_menu_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomMenu.getVisibility() == View.VISIBLE) {
                    collapseBottomMenu();
                } else {
                    mBottomMenu.setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).showTimelineEvents();
                }
            }
        });
        // After a restore the child manager already holds the timeline.
        String tag = TimelineFragment.class.getName();
        mTimeline = (TimelineFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (mTimeline == null) {
            mTimeline = new TimelineFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.timeline_container, mTimeline, tag).commit();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateActiveUnit();
    }

    /**
     * Reads the unit id from the arguments again and shows that unit.
     */
    public void updateActiveUnit() {
        final long unitId = getArguments().getLong("unit_id_key", -1);
        final Unit unit = (Unit) Session.getInstance().getItem(unitId);
        // Without a view the unit is shown once it is made.
        if (mTimeView == null || unit == null) {
            return;
        }
        // The header is built again from the arguments whenever the panel is shown.
        getArguments().putString("header_title_text", unit.getName());
        setHeaderTitle(unit.getName());
        // a unit with no message yet has no time
        mTimeView.setText(unit.getLastMessageTime() > 0 ? TimeUtils.formatTime(unit.getLastMessageTime()) : "");
        mAddressView.setText("");
        AddressUtils.getAddress(unit, new ResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Another unit may be shown by now.
                        if (unitId == getArguments().getLong("unit_id_key", -1)) {
                            mAddressView.setText(response);
                        }
                    }
                });
            }
        });
        mTimeline.setUnitId(unitId);
    }

    public TimelineFragment getTimeline() {
        return mTimeline;
    }

    public void collapseBottomMenu() {
        mBottomMenu.setVisibility(View.GONE);
        ((MainActivity) getActivity()).hideTimelineEvent();
    }

    public int getHeaderContainerHeight() {
        View header = getHeaderView();
        return header != null ? header.getHeight() : 0;
    }

    @Override
    public void onNewSession() {
        updateActiveUnit();
    }
}
