package com.telbeza.lonestar.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the app's simple AlertDialogs. Each button label is paired with the listener passed after
 * it; a null listener just closes the dialog.
 */
public class DialogHelper {

    private static ProgressDialog progressDialog;

    /**
     * A dialog with two buttons: the first label is the positive button, the second the negative
     * one. The caller shows it.
     */
    public static AlertDialog createDialog(Context context, String title, String message,
                                           String positiveLabel, DialogInterface.OnClickListener positiveListener,
                                           String negativeLabel, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, positiveListener)
                .setNegativeButton(negativeLabel, negativeListener)
                .create();
    }

    /**
     * A dialog with one button. The caller shows it.
     */
    public static AlertDialog createDialog(Context context, String title, String message,
                                           String buttonLabel, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel, listener)
                .create();
    }

    /**
     * Shows a message with an OK button and returns the dialog, so the caller can dismiss it.
     */
    public static AlertDialog showDialog(Context context, String title, String message) {
        AlertDialog dialog = createDialog(context, title, message, context.getString(android.R.string.ok), null);
        dialog.show();
        return dialog;
    }

    /**
     * Shows (show = true) or closes (show = false) the one shared wait dialog.
     */
    public static void showProgress(Context context, String message, boolean show) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = show ? ProgressDialog.show(context, "", message, true) : null;
    }
}
