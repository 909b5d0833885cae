package com.jalberix.wialon_client.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One event of a unit: a trip or a parking, with its start and end (unix seconds) and its points.
 */
public class Event {
    public static final int TYPE_TRIP = 0, TYPE_PARKING = 1;

    public int type;

    public long timeFrom, timeTo;

    public List<LatLng> points;
}
