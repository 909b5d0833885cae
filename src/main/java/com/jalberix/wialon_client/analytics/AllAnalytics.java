package com.jalberix.wialon_client.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The app's one Analytics. No analytics service is reachable, so every event is recorded in the
 * log with its param.
 */
public class AllAnalytics implements Analytics {
    private static final String TAG = "Analytics";

    private static AllAnalytics sInstance;

    public static synchronized AllAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AllAnalytics();
        }
        return sInstance;
    }

    @Override
    public void onMapFromEvent(MapFromParam param) {
        Log.i(TAG, "map_from: " + param);
    }

    @Override
    public void onSidebarEvent(SidebarParam param) {
        Log.i(TAG, "sidebar: " + param);
    }
}
