// Stands in for Google Maps' OnMapReadyCallback: hands over the map once it is made.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
