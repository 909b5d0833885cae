// Stands in for Google Maps' TileOverlay: tiles laid over the map until removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class TileOverlay {
    private final List<TileProvider> mTiles;
    private final TileProvider mProvider;
    private final View mView;

    /** Made by GoogleMap.addTileOverlay: the map's overlays, this one's provider, the map view. */
    public TileOverlay(List<TileProvider> tiles, TileProvider provider, View view) {
        mTiles = tiles;
        mProvider = provider;
        mView = view;
    }

    public void remove() {
        mTiles.remove(mProvider);
        mView.invalidate();
    }
}
