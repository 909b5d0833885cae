// Stands in for the Mapbox SDK's entry point: the SDK ships native map libraries for Android
// devices only. It keeps the access token for the map stand-in.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {
    private static String sAccessToken;

    public static void getInstance(Context context, String accessToken) {
        sAccessToken = accessToken;
    }

    public static String getAccessToken() {
        return sAccessToken;
    }
}
