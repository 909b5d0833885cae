// Stands in for Mapbox's MapboxMap: keeps what is drawn, the camera and the style (tile service)
// for its MapView to show (no tiles).
package com.mapbox.mapboxsdk.maps;

import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mView;
    // what MapView draws
    final List<Marker> mMarkers = new ArrayList<Marker>();
    final List<Polyline> mPolylines = new ArrayList<Polyline>();
    final List<Polygon> mPolygons = new ArrayList<Polygon>();
    int[] mPadding = new int[4];
    String mStyle;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMarkerClickListener mListener;

    MapboxMap(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        mMarkers.add(markerOptions.getMarker());
        mView.invalidate();
        return markerOptions.getMarker();
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        mPolylines.add(polylineOptions.getPolyline());
        mView.invalidate();
        return polylineOptions.getPolyline();
    }

    public Polygon addPolygon(PolygonOptions polygonOptions) {
        mPolygons.add(polygonOptions.getPolygon());
        mView.invalidate();
        return polygonOptions.getPolygon();
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mPolygons.clear();
        mView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.getCameraPosition(this);
        mView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding = new int[]{left, top, right, bottom};
        mView.invalidate();
    }

    /**
     * This only records the name for MapView to print, while the SDK loads the style's tiles and
     * layers.
     */
    public void setStyle(String style) {
        mStyle = style;
        mView.invalidate();
    }

    /**
     * The listener is kept but never called, because no tap reaches a marker here; the SDK calls
     * it when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mListener = listener;
    }
}
