// Stands in for Google Maps' GoogleMap: keeps what is drawn, the camera and the map's settings for
// its MapView to show (no tiles).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps shapes, camera, padding and settings and invalidates its MapView after each change; unlike
 * Google Maps, it never checks that calls come from the main thread.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2,
            MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mView;
    private final UiSettings mUiSettings;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private final List<TileProvider> mTiles = new ArrayList<TileProvider>();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int[] mPadding = new int[4];
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTraffic;
    private OnMarkerClickListener mListener;

    GoogleMap(View view) {
        mView = view;
        mUiSettings = new UiSettings(view);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        mPolylines.add(line);
        mView.invalidate();
        return line;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        mView.invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        mTiles.add(options.getTileProvider());
        mView.invalidate();
        return new TileOverlay(mTiles, options.getTileProvider(), mView);
    }

    /** Like the real one, removes the tile overlays too. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
        mTiles.clear();
        mView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        mView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding = new int[]{left, top, right, bottom};
        mView.invalidate();
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public int getMapType() {
        return mMapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTraffic = enabled;
        mView.invalidate();
    }

    public boolean isTrafficEnabled() {
        return mTraffic;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mListener = listener;
    }

    // Stand-in only, for tests: a tap on the marker, and the record of what is drawn.

    public boolean performMarkerClick(Marker marker) {
        // Returns the listener's answer, or false when none is set; on false Google Maps would
        // then centre the camera on the marker and open its info window, which never happens here.
        return mListener != null && mListener.onMarkerClick(marker);
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public List<Circle> getCircles() {
        return mCircles;
    }

    public List<TileProvider> getTileProviders() {
        return mTiles;
    }

    /** left, top, right, bottom */
    public int[] getPadding() {
        return mPadding;
    }
}
