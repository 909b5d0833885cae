// Stands in for a Mapbox circle annotation: a filled circle of a radius in meters.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Circle {
    private final LatLng mCenter;
    private final double mRadius;
    private final int mFillColor;

    public Circle(LatLng center, double radius, int fillColor) {
        mCenter = center;
        mRadius = radius;
        mFillColor = fillColor;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
