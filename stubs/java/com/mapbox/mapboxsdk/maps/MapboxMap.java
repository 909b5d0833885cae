// Stands in for Mapbox's MapboxMap: keeps what is drawn, the camera, the style (tile service) and
// the zoom buttons flag for its MapView to show (no tiles).
package com.mapbox.mapboxsdk.maps;

import android.view.View;

import com.mapbox.mapboxsdk.annotations.Circle;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private int[] mPadding = new int[4];
    private String mStyleUrl;
    private boolean mZoomControls;
    private OnMarkerClickListener mListener;

    MapboxMap(View view) {
        mView = view;
    }

    public Marker addMarker(LatLng position, String title, int iconColor) {
        Marker marker = new Marker(position, title, iconColor);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polyline addPolyline(List<LatLng> points, int color) {
        Polyline line = new Polyline(points, color);
        mPolylines.add(line);
        mView.invalidate();
        return line;
    }

    public Circle addCircle(LatLng center, double radius, int fillColor) {
        Circle circle = new Circle(center, radius, fillColor);
        mCircles.add(circle);
        mView.invalidate();
        return circle;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
        mView.invalidate();
    }

    public void moveCamera(LatLng target, double zoom) {
        mCamera = new CameraPosition(target, zoom);
        mView.invalidate();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding = new int[]{left, top, right, bottom};
        mView.invalidate();
    }

    public void setStyleUrl(String styleUrl) {
        mStyleUrl = styleUrl;
        mView.invalidate();
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
        mView.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mListener = listener;
    }

    /** A tap on the marker. */
    public boolean performMarkerClick(Marker marker) {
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

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** left, top, right, bottom */
    public int[] getPadding() {
        return mPadding;
    }

    public String getStyleUrl() {
        return mStyleUrl;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControls;
    }
}
