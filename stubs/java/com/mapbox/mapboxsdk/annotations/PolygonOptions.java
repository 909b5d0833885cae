// Stands in for Mapbox's PolygonOptions: what addPolygon draws.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public final class PolygonOptions {
    private final Polygon mPolygon = new Polygon();

    public PolygonOptions addAll(List<LatLng> points) {
        mPolygon.mPoints.addAll(points);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mPolygon.mFillColor = color;
        return this;
    }

    public Polygon getPolygon() {
        return mPolygon;
    }
}
