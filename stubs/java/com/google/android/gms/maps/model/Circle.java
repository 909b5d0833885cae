// Stands in for Google Maps' Circle: a filled circle of a radius in meters.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions mOptions;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        mOptions = options;
    }

    public LatLng getCenter() {
        return mOptions.mCenter;
    }

    public double getRadius() {
        return mOptions.mRadius;
    }

    public int getFillColor() {
        return mOptions.mFillColor;
    }
}
