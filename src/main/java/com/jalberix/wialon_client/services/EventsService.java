/*
 * Loads one unit's trips and parkings for the current day, and keeps a map from unit id to whether
 * its speed is above zero. Both loadEvents and isMoving start a repeating refresh of that map when
 * none is running, and the refresh goes on until stopUpdatingUnitsStates or destroy. Events reach
 * the caller through EventsCallback, parsed from the response JSON and sorted by start time. A
 * failed request gives an empty list.
 */
package com.jalberix.wialon_client.services;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a unit's events for the timeline and keeps each unit's state (moving or parked) fresh for
 * the units list while it updates.
 */
public class EventsService {

    public interface EventsCallback {
        void onEvents(List<Event> events);
    }

    /**
     * 30 seconds between refreshes of the moving states.
     */
    private static final long UPDATE_INTERVAL_MS = 30000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Map<Long, Boolean> mMovingStates = new HashMap<Long, Boolean>();

    private boolean mUpdating;

    /**
     * Reposts itself after each pass, so one start keeps it going. The first pass runs on the
     * thread that calls startUpdating, and later passes run on the main looper.
     */
    private final Runnable mUpdateStates = new Runnable() {
        @Override
        public void run() {
            for (Unit unit : Session.getInstance().getItems(Unit.class)) {
                // Speed above zero counts as moving. A unit that has left the session keeps its
                // last state in the map.
                mMovingStates.put(unit.getId(), unit.getSpeed() > 0);
            }
            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Gives the unit's events from the start of today until now, in time order.
     */
    public void loadEvents(long unitId, final EventsCallback cb) {
        startUpdating();
        // The user's day: from midnight in the user's time zone, which times are shown in.
        Calendar calendar = Calendar.getInstance(TimeUtils.getCalendar().getTimeZone());
        // Taken before the fields are reset, so it is the current moment, and the calendar then
        // becomes today's midnight. At 14:35:20 the request covers 00:00:00 to 14:35:20 of that
        // day in the user's zone.
        long now = calendar.getTimeInMillis() / 1000;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Unit unit = (Unit) Session.getInstance().getItem(unitId);
        unit.getEvents(calendar.getTimeInMillis() / 1000, now, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                cb.onEvents(parseEvents(response));
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                // On failure the caller still hears back, with an empty list like a day without
                // events.
                cb.onEvents(new ArrayList<Event>());
            }
        });
    }

    private static List<Event> parseEvents(String json) {
        List<Event> events = new ArrayList<Event>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject object = element.getAsJsonObject();
            Event event = new Event();
            // Any type other than "trip" is taken as a parking.
            event.type = "trip".equals(object.get("type").getAsString())
                    ? Event.TYPE_TRIP : Event.TYPE_PARKING;
            event.timeFrom = object.get("from").getAsLong();
            event.timeTo = object.get("to").getAsLong();
            event.points = new ArrayList<LatLng>();
            for (JsonElement point : object.getAsJsonArray("points")) {
                JsonArray latLon = point.getAsJsonArray();
                // Each point is a two-element array, read as latitude then longitude.
                event.points.add(new LatLng(latLon.get(0).getAsDouble(), latLon.get(1).getAsDouble()));
            }
            events.add(event);
        }
        // Sorted by start time whatever order the server sends. Collections.sort is stable, so
        // events with equal starts keep their response order.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(a.timeFrom, b.timeFrom);
            }
        });
        return events;
    }

    public boolean isMoving(long unitId) {
        startUpdating();
        // A unit missing from the map gives false, so it shows as parked until a pass has seen it.
        return Boolean.TRUE.equals(mMovingStates.get(unitId));
    }

    // The states are read right away, then every UPDATE_INTERVAL_MS until stopped.
    private void startUpdating() {
        // The flag keeps a second call from starting a second repeating chain.
        if (!mUpdating) {
            mUpdating = true;
            mUpdateStates.run();
        }
    }

    public void stopUpdatingUnitsStates() {
        // Removes the pending pass; the states gathered so far stay until destroy.
        mHandler.removeCallbacks(mUpdateStates);
        mUpdating = false;
    }

    public void destroy() {
        stopUpdatingUnitsStates();
        mMovingStates.clear();
    }
}
