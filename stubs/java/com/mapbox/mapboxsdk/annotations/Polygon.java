// Stands in for Mapbox's Polygon: a filled area inside points.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    final List<LatLng> mPoints = new ArrayList<LatLng>();
    int mFillColor = 0xFF000000;

    Polygon() {
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
