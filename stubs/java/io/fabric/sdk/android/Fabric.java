// Stands in for Fabric's entry point: Fabric is not served by any registry and its service is not
// reachable, so it only records that it was started and with which kits.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> sKits;

    public static void with(Context context, Kit... kits) {
        sKits = Arrays.asList(kits);
    }

    public static boolean isInitialized() {
        return sKits != null;
    }
}
