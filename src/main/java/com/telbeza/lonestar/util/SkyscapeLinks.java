/*
 * Helpers for working with another installed app. They read account details from its content
 * provider, open view intents with a toast when no activity handles them, check whether a package
 * is installed and how its version compares, and sync the account fields AppPrefs stores. No
 * method keeps state beyond the fixed provider URI and column list.
 */
package com.telbeza.lonestar.util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.telbeza.Lonestar.fmcc.R;

import java.util.HashMap;

public class SkyscapeLinks {
    private static String authority = "com.telbeza.android.ui.skyscapeaccountinfo";

    private static final Uri dataUri = Uri.parse("content://" + authority + "/data");
    private static String[] projection = new String[]{"_id", "customerid", "username"};

    public static HashMap<String, String> getSkyscapeAccountInfo(Context context) {
        ContentResolver cr = context.getContentResolver();

        // These "anonymous" values are what callers get when the provider is missing, the query
        // throws, or it does not return exactly one row.
        HashMap<String, String> result = new HashMap<>();
        result.put("customerid", "anonymous");
        result.put("username", "anonymous");

        try {
            Cursor cursor = cr.query(dataUri, projection, null, null, null);

            if (cursor != null && cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    // Both columns are read before either is stored, so an exception from a
                    // missing column leaves both defaults in place rather than a half-updated map.
                    String customerId = cursor.getString(cursor.getColumnIndex("customerid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));

                    result.put("customerid", customerId);
                    result.put("username", username);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            //Do nothing in case of exception
        }

        return result;
    }

    /**
     * The prefix and link are joined with no separator added, so the caller must supply any slash
     * or scheme.
     */
    public static void openPathLink(Context context, String prefix, String link) {
        Uri uri = Uri.parse(prefix + link);
        Intent openLink = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(openLink);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.app_launch_failure), Toast.LENGTH_LONG)
                    .show();
        }

    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageUpToDate(Context context, String packagename, int versionCode) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            // True when the installed versionCode is at most the given one, and also when the
            // package is not installed. Installed 5 against 7 gives true; 9 against 7 gives false.
            return pInfo.versionCode <= versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static void syncSkyscapeAccount(Context context) {
        AppPrefs.setSmlInstalled(isPackageInstalled(context, "com.telbeza.android.ui"));

        String username = "anonymous";
        String customerid = "anonymous";
        // When linked, the saved values are read and written back, which turns an absent key into
        // a stored "anonymous". When not linked, both are reset to "anonymous".
        if (AppPrefs.isAccountLinked()) {
            username = AppPrefs.getUsername();
            customerid = AppPrefs.getCustomerId();
        }

        AppPrefs.setUsername(username);
        AppPrefs.setCustomerId(customerid);
    }

    public static void openLink(Context context, String json) {
        Uri uri = Uri.parse(json);
        Intent openLink = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(openLink);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.app_launch_failure), Toast.LENGTH_LONG)
                    .show();
        }

    }

}
