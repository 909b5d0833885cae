/*
 * Builds a confirmation dialog from three string resource ids and calls the listener only when the
 * positive button is pressed. newInstance keeps the ids in the arguments bundle so the dialog can
 * be rebuilt, but it does not show the fragment. Cancel has no handler and only dismisses.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class OkCancelDialogFragment extends DialogFragment {
    public interface BtnListener {
        void onPressed();
    }

    // not kept across recreation: a restored dialog's OK only closes it
    private BtnListener mListener;

    /**
     * Each int must name a string resource, because the builder looks it up as text for the title,
     * message and OK label.
     */
    public static OkCancelDialogFragment newInstance(int titleRes, int messageRes, int okRes,
                                                     BtnListener listener) {
        OkCancelDialogFragment fragment = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", messageRes);
        args.putInt("ok", okRes);
        fragment.setArguments(args);
        fragment.mListener = listener;
        // Returned unshown: the caller must call show() with a fragment manager and a tag.
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All three ids come from the bundle, so the title, message and buttons survive recreation
        // even though the listener does not.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null when none was given or the fragment was recreated; then OK only
                        // closes the dialog.
                        if (mListener != null) {
                            mListener.onPressed();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
