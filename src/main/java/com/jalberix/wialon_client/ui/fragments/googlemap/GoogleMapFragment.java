/*
 * Carries out the base map fragment's drawing calls on a Google MapView. createMapView builds the
 * view and asks for the map asynchronously. Once the map is ready, the fragment stores it, sends
 * marker taps with their tags to onMarkerTap and calls mapReady. Until then, and after
 * onDestroyView, each drawing method returns without effect because it checks mMap. Layer ids
 * choose a Google map type; id 0 and unknown ids draw no base map and lay the session server's
 * tiles over it instead. The lifecycle overrides forward each step to the MapView.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.wialon.core.Session;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * BaseMapFragment drawn on a Google map.
 */
public class GoogleMapFragment extends BaseMapFragment {

    // Google map type of each layer id (index); other ids are WebGIS: the server's tiles alone.
    private static final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};

    /**
     * Created in createMapView; the lifecycle overrides use it without a null check, so the view
     * must exist before onStart.
     */
    private MapView mMapView;
    // null until the map is ready: drawing waits for it
    private GoogleMap mMap;
    /**
     * Non-null exactly while the server tile overlay is on the map; clearMap uses this to put it
     * back.
     */
    private TileOverlay mServerTiles;

    /**
     * Null before the map is ready and after the view is destroyed.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    protected View createMapView() {
        mMapView = new MapView(getActivity());
        // Passing null means the map view restores no saved state of its own.
        mMapView.onCreate(null);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // The tag is whatever addMarker stored, so the base class gets back its
                        // own object for the tapped marker.
                        onMarkerTap(marker.getPosition(), marker.getTag());
                        // Returning true consumes the tap, so the map skips its default behaviour
                        // of opening the info window and centring the camera.
                        return true;
                    }
                });
                // Called after mMap is set, so drawing done from mapReady reaches the map.
                mapReady();
            }
        });
        return mMapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // Stops are forwarded before super and starts after it, so the map view runs inside the
        // fragment's own started state.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // the map view lives as long as the fragment's view
        mMapView.onDestroy();
        // Later drawing calls become no-ops until a new view gets a new map.
        mMap = null;
        mServerTiles = null;
        super.onDestroyView();
    }

    @Override
    protected void clearMap() {
        if (mMap != null) {
            // Removes every marker, line and circle.
            mMap.clear();
            // clear() takes the tile overlay too
            showServerTiles(mServerTiles != null);
        }
    }

    @Override
    protected void addMarker(LatLng position, String title, int iconColor, Object tag) {
        if (mMap != null) {
            float[] hsv = new float[3];
            // Only the hue is kept: e.g. 0xFF1E88E5 (R 30, G 136, B 229) gives a hue of about 208,
            // and defaultMarker tints the standard pin with that hue.
            Color.colorToHSV(iconColor, hsv);
            mMap.addMarker(new MarkerOptions().position(position).title(title)
                    .icon(BitmapDescriptorFactory.defaultMarker(hsv[0])).alpha(iconColor == 0 ? 0 : 1)).setTag(tag);
        }
    }

    @Override
    protected void addLine(List<LatLng> points, int color) {
        if (mMap != null) {
            mMap.addPolyline(new PolylineOptions().addAll(points).color(color));
        }
    }

    @Override
    protected void addCircle(LatLng center, double radiusMeters, int color) {
        if (mMap != null) {
            // Only the fill colour is set; the outline keeps the library's default stroke.
            mMap.addCircle(new CircleOptions().center(center).radius(radiusMeters).fillColor(color));
        }
    }

    @Override
    protected void moveCamera(LatLng target, float zoom) {
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        }
    }

    @Override
    protected void setPadding(int left, int top, int right, int bottom) {
        if (mMap != null) {
            mMap.setPadding(left, top, right, bottom);
        }
    }

    @Override
    protected void setLayer(int layerId, boolean traffic) {
        if (mMap != null) {
            // Ids 1 to 4 select satellite, normal, hybrid and terrain. Id 0, negative ids and 5 or
            // more give MAP_TYPE_NONE.
            int type = layerId > 0 && layerId < MAP_TYPES.length ? MAP_TYPES[layerId] : GoogleMap.MAP_TYPE_NONE;
            mMap.setMapType(type);
            mMap.setTrafficEnabled(traffic);
            // The server tiles appear only when there is no Google base map under them.
            showServerTiles(type == GoogleMap.MAP_TYPE_NONE);
        }
    }

    /** WebGIS: the session's server renders the tiles. */
    private void showServerTiles(boolean show) {
        // Removing the old overlay first keeps repeated calls from stacking overlays.
        if (mServerTiles != null) {
            mServerTiles.remove();
            mServerTiles = null;
        }
        if (show) {
            // Tiles are 256 by 256 pixels.
            UrlTileProvider tiles = new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    try {
                        // The base URL is read on each tile request, e.g. zoom 5, x 17, y 10 gives
                        // base URL + "/gis_render/5/17/10".
                        return new URL(Session.getInstance().getBaseUrl() + "/gis_render/" + zoom + "/" + x + "/" + y);
                    } catch (MalformedURLException e) {
                        // no server yet: no tile
                        return null;
                    }
                }
            };
            // mMap is not checked here; the only callers, setLayer and clearMap, call this only
            // when it is non-null.
            mServerTiles = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tiles));
        }
    }

    @Override
    protected void setZoomControls(boolean visible) {
        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(visible);
        }
    }
}
