/*
 * Shows the EULA in a dialog that cannot be dismissed without an answer. Accept stores the EULA
 * flag, starts HomeActivity and finishes the host activity; Decline only finishes the host.
 */
package com.telbeza.lonestar.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.util.AppPrefs;

/**
 * The EULA dialog shown by SplashActivity on first launch. Accepting records that the EULA was
 * shown and opens HomeActivity; declining closes the app.
 */
public class AlertDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Non-cancelable, so the back key or an outside tap cannot close the dialog without a
        // choice.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setPositiveButton(R.string.label_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag is written before leaving, so the dialog is not shown again at
                        // the next launch.
                        AppPrefs.setEulaShown(true);
                        startActivity(new Intent(requireActivity(), HomeActivity.class));
                        // Finishing the host removes it from the back stack, so Back from
                        // HomeActivity does not return to it.
                        requireActivity().finish();
                    }
                })
                .setNegativeButton(R.string.label_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requireActivity().finish();
                    }
                })
                .create();
    }
}
