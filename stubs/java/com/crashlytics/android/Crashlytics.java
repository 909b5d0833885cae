// Stands in for Crashlytics: not served by any registry and its crash reporting service is not
// reachable, so it only keeps what it is told.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static String sUserName;

    public static void setUserName(String name) {
        sUserName = name;
    }

    public static String getUserName() {
        return sUserName;
    }
}
