/*
 * Reads and writes per-device settings in the context's default SharedPreferences, with one key
 * constant per setting. Each getter supplies its own default when the key was never written. Each
 * setter saves through apply(), which updates the in-memory values at once and writes to disk in
 * the background.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings kept on the device (not on the server).
 */
public class LocalSettings {
    /**
     * These strings are the stored names: renaming one makes earlier saved values unreachable, and
     * the getter falls back to its default.
     */
    private static final String KEY_BLOCK_SCREEN_MODE = "block_screen_mode";
    private static final String KEY_NOTIFICATION_SOUND = "notification_sound";
    private static final String KEY_ZOOM_CONTROLS = "zoom_controls_visible";
    private static final String KEY_SHOW_INTRO = "show_intro";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // index into block_screen_values
    public static int getBlockScreenMode(Context context) {
        return prefs(context).getInt(KEY_BLOCK_SCREEN_MODE, 0);
    }

    public static void setBlockScreenMode(Context context, int mode) {
        prefs(context).edit().putInt(KEY_BLOCK_SCREEN_MODE, mode).apply();
    }

    // index into sounds_names, 0 = no sound
    public static int getNotificationSound(Context context) {
        return prefs(context).getInt(KEY_NOTIFICATION_SOUND, 0);
    }

    public static void setNotificationSound(Context context, int index) {
        prefs(context).edit().putInt(KEY_NOTIFICATION_SOUND, index).apply();
    }

    public static boolean isVisibleZoomControls(Context context) {
        // Zoom controls default to shown; block screen mode and notification sound both default to
        // index 0.
        return prefs(context).getBoolean(KEY_ZOOM_CONTROLS, true);
    }

    public static void setZoomControlsVisibility(Context context, boolean visible) {
        prefs(context).edit().putBoolean(KEY_ZOOM_CONTROLS, visible).apply();
    }

    public static void setShowIntro(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_INTRO, show).apply();
    }
}
