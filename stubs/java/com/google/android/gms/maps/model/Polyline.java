// Stands in for Google Maps' Polyline: a line through points.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
    private final List<LatLng> mPoints;
    private final int mColor;

    public Polyline(List<LatLng> points, int color) {
        mPoints = points;
        mColor = color;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }
}
