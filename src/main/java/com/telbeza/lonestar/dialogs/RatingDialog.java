/*
 * Builds the rate-app prompt as an AlertDialog with three answers, each writing to AppPrefs before
 * any further action. Rate Now and No Thanks both record the timestamp and set the rated flag;
 * Later records only the timestamp. Rate Now then opens the app's Play Store page by package name.
 */
package com.telbeza.lonestar.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.util.AppPrefs;

/**
 * Asks the user to rate the app. Every answer stores the prompt date; "Rate Now" and "No Thanks"
 * also set the rated flag, so TopicFragment stops asking.
 */
public class RatingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The timestamp and flag are saved first, so they are recorded even if
                        // opening the store page fails.
                        AppPrefs.saveCurrentTimestamp();
                        AppPrefs.setRated(true);
                        openStorePage();
                    }
                })
                .setNeutralButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the date changes here; the rated flag stays as it was, so this
                        // answer does not stop later prompts.
                        AppPrefs.saveCurrentTimestamp();
                    }
                })
                .setNegativeButton(R.string.rate_app_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.saveCurrentTimestamp();
                        AppPrefs.setRated(true);
                    }
                })
                .create();
    }

    private void openStorePage() {
        // A plain https store URL built from the package name is opened with ACTION_VIEW; if no
        // app can view it, the catch shows a toast asking to install the Play Store.
        Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id="
                + requireActivity().getPackageName());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireActivity(), R.string.install_play_store, Toast.LENGTH_SHORT).show();
        }
    }
}
