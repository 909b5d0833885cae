/*
 * Manages this device's push registration and its record among the current Wialon user's
 * mobile-app properties. registerInBackground gets an ID on a new thread, stores it in private
 * preferences together with the app versionCode, and then reports it to the callback.
 * isRegistrationIdValid compares that stored versionCode with the installed one, so an app upgrade
 * makes the saved ID count as invalid. The user's app records are JSON strings held by the
 * mobile-apps plugin. getUserApp finds a record by its "uid", and the create, update and relabel
 * helpers build on it; hasSameUsers matches records by app name, package and device label instead.
 */
package com.jalberix.wialon_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.Collection;

public class PushUtils {
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "property_reg_id";
    private static final String PROPERTY_APP_VERSION = "property_app_version";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String GCM_PREFERENCES_KEY = "gcm_preferences_key";

    /**
    * Checks whether the stored registration ID was saved by the current
    * app version.
    */
    public static boolean isRegistrationIdValid(Context context) {
        // Integer.MIN_VALUE is the default, so when nothing has been stored the check fails unless
        // the installed versionCode is itself that value.
        final int registeredVersion = getGCMPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return false;
        }
        return true;
    }

    /**
     * An empty string means no ID has been stored yet.
     */
    public static String getRegistrationId(final Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    /**
     * The blocking register call runs on a new thread, so both callback methods run on that
     * thread, not the caller's. On IOException the callback receives error code 6 and the
     * exception, and nothing is stored.
     */
    public static void registerInBackground(final Context context, final ResponseHandler callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    final String regId = gcm.register("YOUR_GCM_SENDER_ID");
                    // The ID is stored before onSuccess is called, so isRegistrationIdValid
                    // already returns true inside the callback.
                    storeRegistrationId(context, regId);
                    callback.onSuccess(regId);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure(6, e);
                }
            }
        }).start();
    }

    /**
    * Stores the registration ID and the app versionCode in the application's
    * {@code SharedPreferences}.
    * @param context application's context.
    * @param regId registration ID
    */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final int appVersion = getAppVersion(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously; here it runs on the registration thread, so the disk
        // write does not block the UI thread.
        editor.commit();
    }

    /**
     * Parses each stored property and returns the first JSON object whose "uid" equals regId, or
     * null when nothing matches or there are no properties. For example, ["{\"uid\":\"a\"}",
     * "{\"uid\":\"b\"}"] with regId "b" returns the second object. The result is freshly parsed,
     * so changing it has no effect until it is sent back through the plugin.
     */
    public static JsonObject getUserApp(User user, String regId) {
        final Collection<String> userApps = user.getMobileAppsPlugin().getProperties();
        if (userApps != null) {
            for(String app : userApps) {
                final JsonElement jsonElement = Session.getInstance().getJsonParser().parse(app);
                if (jsonElement != null && jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("uid")) {
                    final String uid = jsonElement.getAsJsonObject().get("uid").getAsString();
                    if (uid != null && uid.equals(regId)) {
                        return jsonElement.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rewrites the "uid" of the record stored under regID to newId and sends the whole object back
     * with updateProperty. It does nothing when there is no current user or no matching record.
     */
    public static void updateUserPushAppIfNeeded(String regID, String newId) {
        final User user = Session.getInstance().getCurrUser();
        if (user == null)
            return;

        final JsonObject userApp = PushUtils.getUserApp(user, regID);
        if (userApp != null) {
            userApp.addProperty("uid", newId);

            user.getMobileAppsPlugin().updateProperty(userApp.toString(), new ResponseHandler() {
                @Override
                public void onFailure(int errorCode, Throwable throwableError) {
                    super.onFailure(errorCode, throwableError);
                }
            });
        }
    }

    public static int getCurrentServerHashCode() {
        return 0;
    }

    /**
     * Reuses the record that matches regId. Otherwise it builds a new one: "n" holds the app name,
     * "uid" holds regId, "as" holds the package, type "gcm" and the device label, and "cp" holds
     * the user's name and id.
     */
    public static void addPushAppToWialonUser(Context context, String regId) {
        final User user = Session.getInstance().getCurrUser();
        if (user == null)
            return;

        JsonObject userApp = PushUtils.getUserApp(user, regId);

        if (userApp == null) {
            userApp = new JsonObject();
            userApp.addProperty("n", context.getString(R.string.app_name));
            userApp.addProperty("uid", regId);
            JsonObject as = new JsonObject();
            as.addProperty("appid", context.getPackageName());
            as.addProperty("type", "gcm");

            String manufacturer = Build.MANUFACTURER;

            StringBuilder deviceStringBuilder = new StringBuilder();
            // The label capitalises the manufacturer's first letter and appends the model, so
            // "samsung" with "SM-G900" gives "Samsung SM-G900". hasSameUsers builds the same
            // string, and the two must stay identical for device matching to work.
            deviceStringBuilder.append(Character.toUpperCase(manufacturer.charAt(0)));
            deviceStringBuilder.append(manufacturer.substring(1)).append(" ").append(Build.MODEL);

            as.addProperty("device", deviceStringBuilder.toString());
            userApp.add("as", as);
            JsonObject cp = new JsonObject();
            cp.addProperty("un", user.getName());
            cp.addProperty("ui", user.getId());
            userApp.add("cp", cp);
        }

        final ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
            }
        };

        // A record that carries "id" is updated. A newly built record has no "id", so it goes
        // through createProperty.
        if (userApp.has("id")) {
            user.getMobileAppsPlugin().updateProperty(userApp.toString(), handler);
        } else {
            user.getMobileAppsPlugin().createProperty(userApp.toString(), handler);
        }
    }

    /**
     * Returns true when any of the user's app records has the same app name, package and device
     * label as this install, whatever its "uid" is.
     */
    public static boolean hasSameUsers(Context context) {
        User user = Session.getInstance().getCurrUser();
        String name = context.getString(R.string.app_name);
        String appId = context.getPackageName();

        String manufacturer = Build.MANUFACTURER;

        StringBuilder deviceStringBuilder = new StringBuilder();
        deviceStringBuilder.append(Character.toUpperCase(manufacturer.charAt(0)));
        deviceStringBuilder.append(manufacturer.substring(1)).append(" ").append(Build.MODEL);

        String device = deviceStringBuilder.toString();

        if (user == null || user.getMobileAppsPlugin() == null || user.getMobileAppsPlugin().getProperties() == null)
            return false;

        for(String userApp : user.getMobileAppsPlugin().getProperties()) {
            if (isSameUser(userApp, name, appId, device))
                return true;
        }
        return false;
    }

    /**
     * Compares the "n", "as.appid" and "as.device" values with exact, case-sensitive string
     * equality. JSON that is not an object gives false.
     */
    private static boolean isSameUser(String userApp, String name, String appId, String device) {
        JsonParser jsonParser = Session.getInstance().getJsonParser();

        final JsonElement je = jsonParser.parse(userApp);

        if (je.isJsonObject()) {
            JsonObject jo = je.getAsJsonObject();
            String appName = jo.get("n").getAsString();
            JsonObject as = jo.getAsJsonObject("as");
            String aId = as.get("appid").getAsString();
            String dev = as.get("device").getAsString();
            if (name.equals(appName) && appId.equals(aId) && device.equals(dev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the availability code is 0. For a user-recoverable error it also
     * shows the resolution dialog with request code 9000 and still returns false; that code comes
     * back in the activity's onActivityResult.
     */
    public static boolean checkPlayServices(final Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Every registration value is kept in this one private preferences file.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Looks up the versionCode of this app's own package and rethrows the checked lookup failure
     * as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
