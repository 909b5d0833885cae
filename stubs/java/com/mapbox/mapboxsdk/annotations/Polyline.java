// Stands in for Mapbox's Polyline: a line through points.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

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
