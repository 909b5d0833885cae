// Stands in for Google Maps' BitmapDescriptor: a marker icon, here the default marker of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }
}
