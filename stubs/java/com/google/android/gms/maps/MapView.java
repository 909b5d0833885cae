// Stands in for Google Maps' MapView: hands its GoogleMap over after onCreate, and draws the map's
// markers, lines, circles and settings in Web Mercator around the camera, without tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap mMap = new GoogleMap(this);
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean mCreated;

    public MapView(Context context) {
        super(context);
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
        int[] p = mMap.getPadding();
        LatLng target = mMap.getCameraPosition().target;
        double world = 256 * mDensity * Math.pow(2, mMap.getCameraPosition().zoom);
        float x = p[0] + (getWidth() - p[0] - p[2]) / 2f + (float) ((point.longitude - target.longitude) / 360 * world);
        float y = p[1] + (getHeight() - p[1] - p[3]) / 2f - (float) ((y(point.latitude) - y(target.latitude)) * world);
        return new float[]{x, y};
    }

    private static double y(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double world = 256 * mDensity * Math.pow(2, mMap.getCameraPosition().zoom);
        mPaint.setStyle(Paint.Style.FILL);
        for (Circle circle : mMap.getCircles()) {
            float[] c = project(circle.getCenter());
            mPaint.setColor(circle.getFillColor());
            canvas.drawCircle(c[0], c[1], (float) (circle.getRadius() * world
                    / (40075016 * Math.cos(Math.toRadians(circle.getCenter().latitude)))), mPaint);
        }
        // Every line is drawn 3 dp wide; Google Maps uses the polyline's width, 10 px by default.
        mPaint.setStrokeWidth(3 * mDensity);
        for (Polyline line : mMap.getPolylines()) {
            mPaint.setColor(line.getColor());
            for (int i = 1; i < line.getPoints().size(); i++) {
                float[] a = project(line.getPoints().get(i - 1)), b = project(line.getPoints().get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], mPaint);
            }
        }
        // Each marker is drawn as a dot of its hue with its title beside it; Google Maps draws a
        // pin icon and shows the title only in an info window after a tap.
        for (Marker marker : mMap.getMarkers()) {
            float[] m = project(marker.getPosition());
            mPaint.setColor(Color.HSVToColor(Math.round(marker.getAlpha() * 255), new float[]{marker.getIconHue(), 1, 1}));
            canvas.drawCircle(m[0], m[1], 8 * mDensity, mPaint);
            if (marker.getTitle() != null) {
                mPaint.setColor(0xFF000000);
                canvas.drawText(marker.getTitle(), m[0] + 10 * mDensity, m[1], mPaint);
            }
        }
        mPaint.setColor(0xFF000000);
        // The map type, traffic and tile overlays appear only as this caption, and the zoom
        // controls as text that cannot be tapped, where Google Maps draws imagery and buttons.
        canvas.drawText("type " + mMap.getMapType() + (mMap.isTrafficEnabled() ? ", traffic" : "")
                + (mMap.getTileProviders().isEmpty() ? "" : ", tiles"), 4 * mDensity, getHeight() - 8 * mDensity, mPaint);
        if (mMap.getUiSettings().isZoomControlsEnabled()) {
            canvas.drawText("[+] [-]", getWidth() - 50 * mDensity, getHeight() - 8 * mDensity, mPaint);
        }
    }
}
