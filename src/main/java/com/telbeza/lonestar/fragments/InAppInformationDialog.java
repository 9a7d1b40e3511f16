/*
 * Shows a dialog, built through DialogHelper, saying the app has sample content, with a single
 * "Got It!" button. The context is captured in onAttach and used later by onCreateDialog and
 * onDismiss. Because the dialog cannot be cancelled, that button is the normal way out. Any
 * dismissal starts HomeActivity.
 */
package com.telbeza.lonestar.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.util.DialogHelper;

import java.util.HashMap;

/**
 * Dialog telling the user that the app includes sample content. Dismissing it opens the home screen.
 */

public final class InAppInformationDialog extends DialogFragment {

    private String logTag = InAppInformationDialog.class.getSimpleName();
    public Context mContext;

    public InAppInformationDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_in_app_information_dialog, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads store the same context, so mContext is set whichever one the
        // framework calls. Attachment happens before onCreateDialog runs.
        this.mContext = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and taps outside the dialog are ignored, so the dialog closes only through
        // its button.
        setCancelable(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs every time the view is torn down. clearCache does nothing while cache is null.
        clearCache();
    }

    public void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = DialogHelper.createDialog(this.mContext,"Information", "This App includes \"Sample\" Content. In-app purchase required to unlock full content.","Got It!",  new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                InAppInformationDialog.this.dismiss();

            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // A window feature has to be requested before content is added to the window. The null
            // check covers a dialog that has no window yet.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A failure while dismissing or starting the home screen is logged rather than thrown. For
        // example, Fragment.startActivity throws IllegalStateException when the fragment is no
        // longer attached.
        try {
            super.onDismiss(dialog);
            Intent intent = new Intent(this.mContext, HomeActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            Log.e(logTag, "Exception :: " + ex);
        }
    }

    private HashMap cache;

}
