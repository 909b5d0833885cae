package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wialon.core.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseMapFragment drawn on a Mapbox map.
 */
public class MapboxFragment extends BaseMapFragment {

    private static final String PUBLIC_STYLE = "mapbox://styles/mapbox/streets-v11";

    // the tile service the map draws from
    private static String sServiceUri;

    private MapboxMap mMap;

    /** Picks the tile service from the session's GIS mode: its own renderer, or the public style. */
    public static void checkExternalServiceUri() {
        Session session = Session.getInstance();
        sServiceUri = session.isInternalGis() ? session.getBaseUrl() + "/gis_render" : PUBLIC_STYLE;
    }

    public MapboxMap getMap() {
        return mMap;
    }

    @Override
    protected View createMapView() {
        // the session's base URL is known only after sign-in
        checkExternalServiceUri();
        MapView mapView = new MapView(getActivity());
        mMap = mapView.getMap();
        mMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                onMarkerTap(new LatLng(marker.getPosition().getLatitude(),
                        marker.getPosition().getLongitude()), marker.getTag());
                return true;
            }
        });
        return mapView;
    }

    private static com.mapbox.mapboxsdk.geometry.LatLng toMapbox(LatLng latLng) {
        return new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude);
    }

    @Override
    protected void clearMap() {
        mMap.clear();
    }

    @Override
    protected void addMarker(LatLng position, String title, int iconColor, Object tag) {
        mMap.addMarker(toMapbox(position), title, iconColor).setTag(tag);
    }

    @Override
    protected void addLine(List<LatLng> points, int color) {
        List<com.mapbox.mapboxsdk.geometry.LatLng> line = new ArrayList<com.mapbox.mapboxsdk.geometry.LatLng>();
        for (LatLng point : points) {
            line.add(toMapbox(point));
        }
        mMap.addPolyline(line, color);
    }

    @Override
    protected void addCircle(LatLng center, double radiusMeters, int color) {
        mMap.addCircle(toMapbox(center), radiusMeters, color);
    }

    @Override
    protected void moveCamera(LatLng target, float zoom) {
        mMap.moveCamera(toMapbox(target), zoom);
    }

    @Override
    protected void setPadding(int left, int top, int right, int bottom) {
        mMap.setPadding(left, top, right, bottom);
    }

    @Override
    protected void setLayer(int layerId, boolean traffic) {
        // Mapbox draws only its one tile service: no other layers, no traffic
        mMap.setStyleUrl(sServiceUri);
    }

    @Override
    protected void setZoomControls(boolean visible) {
        mMap.setZoomControlsEnabled(visible);
    }
}
