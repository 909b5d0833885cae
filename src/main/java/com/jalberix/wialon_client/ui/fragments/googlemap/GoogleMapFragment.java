package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;

import java.util.List;

/**
 * BaseMapFragment drawn on a Google map.
 */
public class GoogleMapFragment extends BaseMapFragment {

    private GoogleMap mMap;

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    protected View createMapView() {
        MapView mapView = new MapView(getActivity());
        mMap = mapView.getMap();
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                onMarkerTap(marker.getPosition(), marker.getTag());
                return true;
            }
        });
        return mapView;
    }

    @Override
    protected void clearMap() {
        mMap.clear();
    }

    @Override
    protected void addMarker(LatLng position, String title, int iconColor, Object tag) {
        mMap.addMarker(position, title, iconColor).setTag(tag);
    }

    @Override
    protected void addLine(List<LatLng> points, int color) {
        mMap.addPolyline(points, color);
    }

    @Override
    protected void addCircle(LatLng center, double radiusMeters, int color) {
        mMap.addCircle(center, radiusMeters, color);
    }

    @Override
    protected void moveCamera(LatLng target, float zoom) {
        mMap.moveCamera(target, zoom);
    }

    @Override
    protected void setPadding(int left, int top, int right, int bottom) {
        mMap.setPadding(left, top, right, bottom);
    }

    @Override
    protected void setLayer(int layerId, boolean traffic) {
        mMap.setMapType(layerId);
        mMap.setTrafficEnabled(traffic);
    }

    @Override
    protected void setZoomControls(boolean visible) {
        mMap.setZoomControlsEnabled(visible);
    }
}
