// Stands in for Mapbox's Polyline: a line through points.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    final List<LatLng> mPoints = new ArrayList<LatLng>();
    int mColor = 0xFF000000;

    Polyline() {
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }
}
