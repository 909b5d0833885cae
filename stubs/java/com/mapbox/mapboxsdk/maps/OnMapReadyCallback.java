// Stands in for Mapbox's OnMapReadyCallback: hands over the map once it is made.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
