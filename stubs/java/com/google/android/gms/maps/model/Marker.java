// Stands in for Google Maps' Marker: a point with a title and an icon colour (0 = no icon).
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final int mIconColor;
    private Object mTag;

    public Marker(LatLng position, String title, int iconColor) {
        mPosition = position;
        mTitle = title;
        mIconColor = iconColor;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconColor() {
        return mIconColor;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
