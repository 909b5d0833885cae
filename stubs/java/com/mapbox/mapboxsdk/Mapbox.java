// Stands in for the Mapbox SDK's entry point: the SDK ships native map libraries for Android
// devices only. It keeps the access token for the map stand-in.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox sInstance;
    private static String sAccessToken;

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (sInstance == null) {
            sInstance = new Mapbox();
        }
        sAccessToken = accessToken;
        return sInstance;
    }

    public static String getAccessToken() {
        return sAccessToken;
    }
}
