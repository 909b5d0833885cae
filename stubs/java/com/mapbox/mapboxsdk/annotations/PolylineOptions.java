// Stands in for Mapbox's PolylineOptions: what addPolyline draws.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class PolylineOptions {
    private final Polyline mPolyline = new Polyline();

    public PolylineOptions addAll(List<LatLng> points) {
        mPolyline.mPoints.addAll(points);
        return this;
    }

    public PolylineOptions color(int color) {
        mPolyline.mColor = color;
        return this;
    }

    public Polyline getPolyline() {
        return mPolyline;
    }
}
