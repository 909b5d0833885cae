/*
 * Shows a single-choice list of sound names from R.array.sounds_names, with the stored index
 * preselected. A tap on a name plays that sound, saves its index to LocalSettings, hands the name
 * to the callback and dismisses the dialog. The callback is set with setCallback, not through the
 * arguments, so a recreated dialog has none until the caller sets it again.
 */
package com.jalberix.wialon_client.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UIUtils;

/**
 * Picks the push notification sound: plays it, stores its index and hands back its name.
 */
public class SoundsDialogFragment extends DialogFragment {
    public interface Callback {
        void onResult(String name);
    }

    private Callback mCallback;

    public static SoundsDialogFragment newInstance() {
        return new SoundsDialogFragment();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the click handler can map the chosen index back to its name in this same array.
        final String[] names = getResources().getStringArray(R.array.sounds_names);
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(names, LocalSettings.getNotificationSound(getActivity()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The application context lets the player outlive the dialog,
                                // which is dismissed right after.
                                Context context = getActivity().getApplicationContext();
                                play(context, which);
                                // The saved value is the row index, not the name, so it stays
                                // valid only while the array keeps its order.
                                LocalSettings.setNotificationSound(context, which);
                                if (mCallback != null) {
                                    mCallback.onResult(names[which]);
                                }
                                dismiss();
                            }
                        })
                .create();
    }

    private static void play(Context context, int index) {
        // Id 0 means no raw resource for this index; then nothing plays, but the index is still
        // saved and reported.
        int res = UIUtils.getSoundRawResource(context, index);
        if (res == 0) {
            return;
        }
        // create answers null when the file cannot be played
        MediaPlayer player = MediaPlayer.create(context, res);
        if (player != null) {
            // The player releases itself when playback ends, since no reference to it is kept.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }
}
