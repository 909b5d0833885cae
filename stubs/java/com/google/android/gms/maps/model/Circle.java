// Stands in for Google Maps' Circle: a filled circle of a radius in meters.
package com.google.android.gms.maps.model;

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
