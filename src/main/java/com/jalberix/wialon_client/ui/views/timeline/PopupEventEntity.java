package com.jalberix.wialon_client.ui.views.timeline;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.utils.TimeUtils;

/**
 * An event as its popup on the map shows it.
 */
public class PopupEventEntity {
    public Event event;

    // The popup sits at the event's first point.
    public LatLng position;

    public String title;

    public PopupEventEntity(Event event) {
        this.event = event;
        position = event.points.isEmpty() ? null : event.points.get(0);
        title = (event.type == Event.TYPE_TRIP ? "Trip " : "Parking ")
                + TimeUtils.formatTime(event.timeFrom) + " - " + TimeUtils.formatTime(event.timeTo);
    }
}
