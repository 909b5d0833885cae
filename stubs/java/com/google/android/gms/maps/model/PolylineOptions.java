// Stands in for Google Maps' PolylineOptions: what addPolyline draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only points and color; Google Maps' PolylineOptions also takes width, geodesic and more.
 */
public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<LatLng>();
    int mColor = 0xFF000000;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }
}
