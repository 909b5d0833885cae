// Stands in for Google Play services' availability check: Play services are not on these machines.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    // 0 means available; a test sets another code to act out a missing or outdated Play services.
    public static int status = 0;

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    // Codes 1-3 (missing, update required, disabled) are the ones a user can fix.
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services need an update.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
