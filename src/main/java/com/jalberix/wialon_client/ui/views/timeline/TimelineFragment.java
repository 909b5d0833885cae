package com.jalberix.wialon_client.ui.views.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The unit's events of the day in time order; a checked event is drawn on the map.
 */
public class TimelineFragment extends Fragment {

    private static final String TAG = "TimelineFragment";

    // One colour per row, so a row and its drawing on the map match.
    private static final int[] COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00,
            0xFF8E24AA, 0xFF00ACC1};

    private long mUnitId = -1;

    private ListView mList;

    private ArrayAdapter<String> mAdapter;

    private final List<Event> mEvents = new ArrayList<Event>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainActivity activity = (MainActivity) getActivity();
                // The list has already toggled the row when this is called.
                if (mList.isItemChecked(position)) {
                    Event event = mEvents.get(position);
                    PopupEventEntity entity = new PopupEventEntity(event);
                    activity.drawEvent(event);
                    activity.addTimelineEvent(entity, colorOf(position), new OnAttachEventListener() {
                        @Override
                        public void onAttachEvent(PopupEventEntity entity) {
                            Log.d(TAG, "popup placed: " + entity.title);
                        }
                    });
                    activity.centerOnEvent(entity);
                } else {
                    activity.removeTimelineEvent(false, colorOf(position));
                }
            }
        });
        loadEvents();
        return mList;
    }

    private static int colorOf(int position) {
        // past the fixed colours, hues a golden angle apart, darker than any fixed one
        return position < COLORS.length ? COLORS[position]
                : Color.HSVToColor(new float[]{position * 137.508f % 360, 0.8f, 0.8f});
    }

    public void setUnitId(long unitId) {
        mUnitId = unitId;
        loadEvents();
    }

    private void loadEvents() {
        // Without a view the events are loaded when it is made.
        if (mList == null || mUnitId < 0) {
            return;
        }
        final Activity activity = getActivity();
        // The rows are built anew, so what they drew leaves the map.
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                ((MainActivity) activity).removeTimelineEvent(false, colorOf(checked.keyAt(i)));
            }
        }
        clearCheckedEvents();
        mEvents.clear();
        mAdapter.clear();
        final long unitId = mUnitId;
        ((MainActivity) activity).getEventsService().loadEvents(unitId,
                new EventsService.EventsCallback() {
                    @Override
                    public void onEvents(final List<Event> events) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A later unit's load wins.
                                if (unitId != mUnitId) {
                                    return;
                                }
                                mEvents.addAll(events);
                                for (Event event : events) {
                                    mAdapter.add(new PopupEventEntity(event).title);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Unchecks all rows; the caller takes care of the map.
     */
    public void clearCheckedEvents() {
        if (mList != null) {
            mList.clearChoices();
            mAdapter.notifyDataSetChanged();
        }
    }
}
