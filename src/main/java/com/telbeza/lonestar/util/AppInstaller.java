package com.telbeza.lonestar.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.telbeza.Lonestar.fmcc.R;

/**
 * Opens the store page of the companion apps, and offers SML Library once its absence is known.
 */
public class AppInstaller {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static void installBuzz(Activity activity) {
        SkyscapeLinks.openLink(activity, STORE_URL + "com.telbeza.buzz");
    }

    public static void installFlashDrive(Activity activity) {
        SkyscapeLinks.openLink(activity, STORE_URL + "com.telbeza.flashdrive");
    }

    public static void installSml(Activity activity) {
        SkyscapeLinks.openLink(activity, STORE_URL + "com.telbeza.android.ui");
    }

    public static void installStrack(Activity activity) {
        SkyscapeLinks.openLink(activity, STORE_URL + "com.telbeza.strack");
    }

    /**
     * True when SML Library is not installed.
     */
    public static boolean shouldPrompt(Activity activity) {
        return !SkyscapeLinks.isPackageInstalled(activity, "com.telbeza.android.ui");
    }

    /**
     * Asks whether to install SML Library; Install Now opens its store page.
     */
    public static void showPrompt(final Activity activity) {
        DialogHelper.createDialog(
                activity,
                activity.getString(R.string.not_installed),
                String.format(activity.getString(R.string.app_not_installed), "SML Library"),
                activity.getString(R.string.install_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        installSml(activity);
                    }
                },
                activity.getString(R.string.not_now),
                null)
                .show();
    }
}
