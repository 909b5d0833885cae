/*
 * Chooses the base address of the map SDK server and maps a display density to a small scale step.
 */
package com.jalberix.wialon_client.utils.maps;

import android.app.Activity;

public class MapUtils {
    private static final String SDK_URL = "https://sdk.tracking.example";

    /**
     * A "qa_url" string extra on the launching intent takes priority over the built-in address.
     * baseUrl is the last fallback.
     */
    public static String getServerSdkUrl(Activity context, String baseUrl) {
        String sdkUrl ;
        if (context.getIntent() != null && context.getIntent().getStringExtra("qa_url") != null) {
            sdkUrl = context.getIntent().getStringExtra("qa_url");
        } else if (SDK_URL != null) {
            sdkUrl = SDK_URL;
        } else {
            sdkUrl = baseUrl;
        }
        return sdkUrl;
    }

    /**
     * Steps up at the limits 1.0, 1.5, 2.0, 3.0 and 4.0, so a density of 2.625 gives 4. Densities
     * above 4.0 fall back to 1.
     */
    public static int getDensityConstant(float currentDensity) {
        if (currentDensity <= 1.0F)
            return 1;
        if (currentDensity <= 1.5F)
            return 2;
        if (currentDensity <= 2.0F)
            return 3;
        if (currentDensity <= 3.0F)
            return 4;
        if (currentDensity <= 4.0F)
            return 5;

        return 1;
    }
}
