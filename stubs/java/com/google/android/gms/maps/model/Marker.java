// Stands in for Google Maps' Marker: a point with a title, an icon and the caller's tag.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private Object mTag;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public float getAlpha() {
        return mOptions.mAlpha;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Stand-in only, for drawing and tests: the icon's hue; the default icon is red (0). */
    public float getIconHue() {
        return mOptions.mIcon == null ? 0 : mOptions.mIcon.mHue;
    }
}
