/*
 * Shows a titled list dialog and hands the index of the tapped row to a listener. show() puts the
 * title and items in the arguments bundle, so onCreateDialog can rebuild the dialog from them. The
 * listener is set straight on the instance instead. A tap on a row closes the dialog after the
 * click handler runs.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ListDialogFragment extends DialogFragment {
    public interface ListDialogListener {
        /**
         * which is the zero-based index into the items array, e.g. 1 for the second item.
         */
        void onListItemSelected(int which);
    }

    // not kept across recreation: a restored dialog only closes on a pick
    private ListDialogListener mListener;

    /**
     * The fragment is added under its class's simple name as tag.
     */
    public static void show(FragmentManager manager, String title, String[] items,
                            ListDialogListener listener) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        fragment.setArguments(args);
        // Set after setArguments and before show, so the listener is in place before the dialog
        // can be built.
        fragment.mListener = listener;
        fragment.show(manager, ListDialogFragment.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title and items come only from the arguments, so a rebuilt dialog shows the same rows as
        // the first one.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(getArguments().getStringArray("items"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Null when the caller passed no listener or after recreation.
                                if (mListener != null) {
                                    mListener.onListItemSelected(which);
                                }
                            }
                        })
                .create();
    }
}
