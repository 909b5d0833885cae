// Stands in for Mapbox's MapView: hands its MapboxMap over after onCreate, and draws the map's
// markers, lines, polygons and style name in Web Mercator around the camera, without tiles. Like the
// SDK's, it needs Mapbox.getInstance first.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's view, this one handles no touch: it has no panning or pinch zoom, and no marker
 * taps.
 */
public class MapView extends FrameLayout {
    private final MapboxMap mMap = new MapboxMap(this);
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean mCreated;

    public MapView(Context context) {
        super(context);
        if (Mapbox.getAccessToken() == null) {
            throw new IllegalStateException("Mapbox.getInstance was not called");
        }
        setWillNotDraw(false);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(12 * mDensity);
    }

    public void onCreate(Bundle savedInstanceState) {
        mCreated = true;
        deliverMap();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        deliverMap();
    }

    // as the real one, the map comes later on the main thread, once the view is created
    private void deliverMap() {
        if (!mCreated) {
            return;
        }
        for (final OnMapReadyCallback callback : mCallbacks) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mCreated) {
                        callback.onMapReady(mMap);
                    }
                }
            });
        }
        mCallbacks.clear();
    }

    // nothing to start or stop: no tiles are loaded
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mCreated = false;
    }

    /** Screen point of a position: the camera target sits in the middle of the padded area. */
    private float[] project(LatLng point) {
        int[] p = mMap.mPadding;
        LatLng target = mMap.getCameraPosition().target;
        double world = 256 * mDensity * Math.pow(2, mMap.getCameraPosition().zoom);
        float x = p[0] + (getWidth() - p[0] - p[2]) / 2f + (float) ((point.getLongitude() - target.getLongitude()) / 360 * world);
        float y = p[1] + (getHeight() - p[1] - p[3]) / 2f - (float) ((y(point.getLatitude()) - y(target.getLatitude())) * world);
        return new float[]{x, y};
    }

    private static double y(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (Polygon polygon : mMap.mPolygons) {
            Path path = new Path();
            for (LatLng point : polygon.getPoints()) {
                float[] p = project(point);
                if (path.isEmpty()) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            mPaint.setColor(polygon.getFillColor());
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStrokeWidth(3 * mDensity);
        for (Polyline line : mMap.mPolylines) {
            mPaint.setColor(line.getColor());
            for (int i = 1; i < line.getPoints().size(); i++) {
                float[] a = project(line.getPoints().get(i - 1)), b = project(line.getPoints().get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], mPaint);
            }
        }
        for (Marker marker : mMap.mMarkers) {
            float[] m = project(marker.getPosition());
            // A marker without an icon draws nothing here, while the SDK draws its default marker
            // picture.
            if (marker.getIcon() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(), m[0] - marker.getIcon().getBitmap().getWidth() / 2f,
                        m[1] - marker.getIcon().getBitmap().getHeight() / 2f, null);
            }
            // The title is always drawn beside the marker here, while the SDK shows it only in the
            // info window that opens on a tap.
            if (marker.getTitle() != null) {
                mPaint.setColor(0xFF000000);
                canvas.drawText(marker.getTitle(), m[0] + 10 * mDensity, m[1], mPaint);
            }
        }
        mPaint.setColor(0xFF000000);
        canvas.drawText(String.valueOf(mMap.mStyle), 4 * mDensity, getHeight() - 8 * mDensity, mPaint);
    }
}
