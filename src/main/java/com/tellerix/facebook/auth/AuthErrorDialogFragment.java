package com.tellerix.facebook.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tellerix.fbnewsfeed.R;

/**
 * Tells the user that signing in to Facebook failed. A host activity that implements
 * AuthErrorDialogListener hears when the dialog goes away (FacebookAuthActivity then finishes).
 */
public class AuthErrorDialogFragment extends DialogFragment {

    public interface AuthErrorDialogListener {
        void onDismiss(DialogInterface dialog);

        void onCancel(DialogInterface dialog);
    }

    private static final String ARG_MESSAGE = "message";

    public static AuthErrorDialogFragment build(String message) {
        AuthErrorDialogFragment fragment = new AuthErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(ARG_MESSAGE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.auth_failure)
                .setMessage(message != null ? message : getString(R.string.fb_problem_connecting_to_facebook))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity instanceof AuthErrorDialogListener) {
            ((AuthErrorDialogListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Activity activity = getActivity();
        if (activity instanceof AuthErrorDialogListener) {
            ((AuthErrorDialogListener) activity).onCancel(dialog);
        }
    }
}
