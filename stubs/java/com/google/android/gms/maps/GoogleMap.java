// Stands in for Google Maps' GoogleMap: keeps what is drawn, the camera and the map's settings for
// its MapView to show (no tiles).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private int[] mPadding = new int[4];
    private int mMapType = 1;
    private boolean mTraffic, mZoomControls;
    private OnMarkerClickListener mListener;

    GoogleMap(View view) {
        mView = view;
    }

    public Marker addMarker(LatLng position, String title, int iconColor) {
        Marker marker = new Marker(position, title, iconColor);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polyline addPolyline(List<LatLng> points, int color) {
        Polyline line = new Polyline(new ArrayList<LatLng>(points), color);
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

    public void moveCamera(LatLng target, float zoom) {
        mCamera = new CameraPosition(target, zoom);
        mView.invalidate();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding = new int[]{left, top, right, bottom};
        mView.invalidate();
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public void setTrafficEnabled(boolean enabled) {
        mTraffic = enabled;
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

    public int getMapType() {
        return mMapType;
    }

    public boolean isTrafficEnabled() {
        return mTraffic;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControls;
    }
}
