/*
 * Static helpers for Android UI work: dp-to-pixel conversion with the system density, mapping a
 * sound index to a raw resource by name, collecting all views with one id in a tree, hiding the
 * keyboard, toggling visibility, and showing toasts and dialogs. The dialog helpers chain:
 * showSameRemoteAppsDialog asks PushUtils whether other users share this device's push
 * registration. If they do, it goes through showOkCancelDialog, which posts the dialog fragment to
 * the UI thread.
 */
package com.jalberix.wialon_client.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class UIUtils {

    public static float dpToPx(float dp) {
        // Uses the system resources rather than an activity's, so no context is needed; 16 dp at
        // density 2.0 gives 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Sound index 0 means no sound; the others are the raw files sound_1..sound_n.
     */
    public static int getSoundRawResource(Context context, int index) {
        // 0 is returned as the resource id for no sound. getIdentifier also returns 0 when no
        // sound_n file matches the index, so callers must treat 0 as no sound either way.
        if (index == 0) {
            return 0;
        }
        return context.getResources().getIdentifier("sound_" + index, "raw",
                context.getPackageName());
    }

    public static List<View> getViewsById(View root, int id) {
        List<View> views = new ArrayList<>();
        collectViews(root, id, views);
        return views;
    }

    private static void collectViews(View view, int id, List<View> views) {
        // Depth-first in pre-order: a matching parent is added before its matching children. Ids
        // need not be unique in a tree, so several views can be returned.
        if (view.getId() == id) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), id, views);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void setVisibility(boolean visible, View... views) {
        for (View view : views) {
            // GONE rather than INVISIBLE, so hidden views take no layout space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void showErrorDialog(Activity activity, int textRes) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(textRes)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Callers may be on a worker thread (push registration), so the dialog is shown from the UI thread.
     */
    public static void showOkCancelDialog(final Activity activity, final int titleRes,
                                          final int messageRes, final int okRes,
                                          final OkCancelDialogFragment.BtnListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OkCancelDialogFragment.newInstance(titleRes, messageRes, okRes, listener)
                        .show(activity.getFragmentManager(),
                                OkCancelDialogFragment.class.getSimpleName());
            }
        });
    }

    /**
     * Warns when this device is already registered for pushes by another user of this app.
     */
    public static void showSameRemoteAppsDialog(Activity activity, final Runnable runnable,
                                                boolean runOnNoSame) {
        // On the dialog path a null runnable is allowed and skipped. On the direct path, taken
        // only when runOnNoSame is true, runnable must not be null.
        if (PushUtils.hasSameUsers(activity)) {
            showOkCancelDialog(activity, R.string.app_name, R.string.same_remote_apps_warning,
                    R.string.ok, new OkCancelDialogFragment.BtnListener() {
                        @Override
                        public void onPressed() {
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    });
        } else if (runOnNoSame) {
            runnable.run();
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
