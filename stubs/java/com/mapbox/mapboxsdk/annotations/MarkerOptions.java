// Stands in for Mapbox's MarkerOptions: what addMarker draws.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {
    private final Marker mMarker = new Marker();

    public MarkerOptions position(LatLng position) {
        mMarker.mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mMarker.mTitle = title;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        mMarker.mIcon = icon;
        return this;
    }

    /**
     * Same Marker every call here; Mapbox builds a new one.
     */
    public Marker getMarker() {
        return mMarker;
    }
}
