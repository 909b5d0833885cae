// Stands in for Google Maps' CircleOptions: what addCircle draws.
package com.google.android.gms.maps.model;

/**
 * No stroke options; Google Maps outlines circles in black by default.
 */
public final class CircleOptions {
    LatLng mCenter;
    double mRadius;
    int mFillColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
