// Stands in for Google Maps' MarkerOptions: what addMarker draws.
package com.google.android.gms.maps.model;

/**
 * Lacks Google Maps' other marker options, such as snippet and anchor.
 */
public final class MarkerOptions {
    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;
    float mAlpha = 1;

    public MarkerOptions position(LatLng latLng) {
        mPosition = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        mAlpha = alpha;
        return this;
    }
}
