// Stands in for Google Maps' TileProvider: the source of a tile overlay's tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
