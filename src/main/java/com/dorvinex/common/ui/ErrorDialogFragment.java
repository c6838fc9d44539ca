/*
 * Builds an alert dialog from values stored in its arguments bundle. newInstance puts the title,
 * message, button texts and request code there, and onCreateDialog reads them back when the dialog
 * is made. Pressing either button calls the listener with the stored request code.
 */
package com.dorvinex.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * An error message with two buttons; each reports the request code to the listener.
 */
public class ErrorDialogFragment extends DialogFragment {
    private EngineActionListener listener;

    public static ErrorDialogFragment newInstance(EngineActionListener listener, int title,
            String message, int positiveText, int negativeText, int requestCode) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        // The title and both button texts are string resource ids; only the message is passed as
        // text.
        args.putInt("title", title);
        args.putString("message", message);
        args.putInt("positive", positiveText);
        args.putInt("negative", negativeText);
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The request code is captured by both click lambdas, so the listener can tell which
        // request this dialog answered.
        int requestCode = args.getInt("requestCode");
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getInt("positive"),
                        (dialog, which) -> listener.onDialogPositiveClick(requestCode))
                .setNegativeButton(args.getInt("negative"),
                        (dialog, which) -> listener.onDialogNegativeClick(requestCode))
                .create();
    }
}
