/*
 * Carries out the base map fragment's drawing calls on a Mapbox MapView and converts each Google
 * LatLng into a Mapbox one. It follows the same pattern as the Google version: asynchronous
 * readiness, then tap routing, then mapReady, with mMap null checks before and after. Because
 * Mapbox lacks these features, the fragment overlays its own zoom buttons, keeps a marker-to-tag
 * map that it clears together with the map, and draws circles as 64-point polygons. The style
 * comes from a static URI chosen from the session's GIS mode, which setLayer applies.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.wialon.core.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BaseMapFragment drawn on a Mapbox map.
 */
public class MapboxFragment extends BaseMapFragment {

    /**
     * Used when the session does not run its own GIS renderer.
     */
    private static final String PUBLIC_STYLE = "mapbox://styles/mapbox/streets-v11";
    /**
     * Mean Earth radius in metres; addCircle uses it to turn metres into degrees.
     */
    private static final double EARTH_RADIUS = 6371000;

    // the tile service the map draws from
    private static String sServiceUri;

    private MapView mMapView;
    // null until the map is ready: drawing waits for it
    private MapboxMap mMap;
    // Mapbox has no zoom buttons of its own
    private ZoomControls mZoomControls;
    // Mapbox markers have no tags
    private final Map<Marker, Object> mTags = new HashMap<Marker, Object>();

    /** Picks the tile service from the session's GIS mode: its own renderer, or the public style. */
    public static void checkExternalServiceUri() {
        Session session = Session.getInstance();
        // Static, so every instance shares the last choice; with internal GIS it becomes base URL
        // + "/gis_render".
        sServiceUri = session.isInternalGis() ? session.getBaseUrl() + "/gis_render" : PUBLIC_STYLE;
    }

    /**
     * Null before the map is ready and after the view is destroyed.
     */
    public MapboxMap getMap() {
        return mMap;
    }

    @Override
    protected View createMapView() {
        // the session's base URL is known only after sign-in
        checkExternalServiceUri();
        mMapView = new MapView(getActivity());
        mMapView.onCreate(null);
        // Placed as a child of the map view in its bottom end corner, so the buttons overlay the
        // map.
        mZoomControls = new ZoomControls(getActivity());
        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through zoom(), which ignores taps that come before the map is ready.
                zoom(CameraUpdateFactory.zoomIn());
            }
        });
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom(CameraUpdateFactory.zoomOut());
            }
        });
        mMapView.addView(mZoomControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                mMap = map;
                mMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Converted back to the Google LatLng type that the base class uses. A
                        // marker with no entry in mTags yields a null tag.
                        onMarkerTap(new LatLng(marker.getPosition().getLatitude(),
                                marker.getPosition().getLongitude()), mTags.get(marker));
                        // Returning true consumes the tap, so the map's own marker handling does
                        // not run.
                        return true;
                    }
                });
                mapReady();
            }
        });
        return mMapView;
    }

    private void zoom(CameraUpdate update) {
        if (mMap != null) {
            mMap.moveCamera(update);
        }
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
        mMap = null;
        // Drops entries that refer to markers of the destroyed map.
        mTags.clear();
        super.onDestroyView();
    }

    private static com.mapbox.mapboxsdk.geometry.LatLng toMapbox(LatLng latLng) {
        return new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude);
    }

    @Override
    protected void clearMap() {
        if (mMap != null) {
            mMap.clear();
            // Kept in step with the map, so the tag map holds only markers still drawn.
            mTags.clear();
        }
    }

    @Override
    protected void addMarker(LatLng position, String title, int iconColor, Object tag) {
        if (mMap != null) {
            // a dot of the colour; colour 0 is transparent, so no icon
            int size = (int) (16 * getResources().getDisplayMetrics().density);
            Bitmap dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(iconColor);
            new Canvas(dot).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            Marker marker = mMap.addMarker(new MarkerOptions().position(toMapbox(position))
                    .title(title).icon(IconFactory.getInstance(getActivity()).fromBitmap(dot)));
            // Keyed by the returned Marker object, so the click listener can look the tag up
            // later; a null tag is stored too.
            mTags.put(marker, tag);
        }
    }

    @Override
    protected void addLine(List<LatLng> points, int color) {
        if (mMap != null) {
            // Converted point by point, so the order of the line is kept.
            List<com.mapbox.mapboxsdk.geometry.LatLng> line = new ArrayList<com.mapbox.mapboxsdk.geometry.LatLng>();
            for (LatLng point : points) {
                line.add(toMapbox(point));
            }
            mMap.addPolyline(new PolylineOptions().addAll(line).color(color));
        }
    }

    @Override
    protected void addCircle(LatLng center, double radiusMeters, int color) {
        if (mMap != null) {
            // Mapbox has no circles: a polygon of 64 points around the centre
            double lat = Math.toDegrees(radiusMeters / EARTH_RADIUS);
            // Longitude degrees shrink with cos(latitude), so the offset widens: at 60 degrees
            // latitude cos is 0.5 and 1000 m becomes about 0.018 degrees.
            double lon = lat / Math.cos(Math.toRadians(center.latitude));
            List<com.mapbox.mapboxsdk.geometry.LatLng> ring = new ArrayList<com.mapbox.mapboxsdk.geometry.LatLng>();
            // Steps of 5.625 degrees: i = 0 is the point due east of the centre and i = 16 the
            // point due north.
            for (int i = 0; i < 64; i++) {
                double angle = 2 * Math.PI * i / 64;
                ring.add(toMapbox(new LatLng(center.latitude + lat * Math.sin(angle), center.longitude + lon * Math.cos(angle))));
            }
            mMap.addPolygon(new PolygonOptions().addAll(ring).fillColor(color));
        }
    }

    @Override
    protected void moveCamera(LatLng target, float zoom) {
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toMapbox(target), zoom));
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
        // Mapbox draws only its one tile service: no other layers, no traffic
        if (mMap != null) {
            // Both layerId and traffic are ignored; each call applies the style URI chosen by the
            // last checkExternalServiceUri.
            mMap.setStyle(sServiceUri);
        }
    }

    @Override
    protected void setZoomControls(boolean visible) {
        // No map check is needed: the controls exist from createMapView on, whether or not the map
        // is ready.
        mZoomControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
