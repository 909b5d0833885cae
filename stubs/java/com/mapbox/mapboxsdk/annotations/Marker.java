// Stands in for Mapbox's Marker: a point with a title and an icon.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    LatLng mPosition;
    String mTitle;
    Icon mIcon;

    Marker() {
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public Icon getIcon() {
        return mIcon;
    }
}
