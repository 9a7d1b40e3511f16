package com.telbeza.lonestar.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.StandaloneApplication;
import com.telbeza.lonestar.models.DownloadEntity;
import com.telbeza.lonestar.models.HistoryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers shared by the activities and fragments: device and network facts, the download
 * and content state kept in AppPrefs, favourites and history, menu tinting and media links.
 */
public class AppUtils {

    /**
     * The app's version name, or "" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Settings.Secure.ANDROID_ID; may be null or empty on some devices.
     */
    public static String getSecureAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when the active network is not metered (for example Wi-Fi or Ethernet).
     */
    public static boolean isUnmeteredNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()
                && !cm.isActiveNetworkMetered();
    }

    /**
     * True while the system DownloadManager still holds the saved title download as pending,
     * running or paused.
     */
    public static boolean isDownloadInProgress() {
        DownloadEntity entity = AppPrefs.getCurrentDownloadEntity();
        if (entity == null || entity.getDownloadId() == 0) {
            return false;
        }
        DownloadManager dm = (DownloadManager) StandaloneApplication.getAppContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        int status = -1;
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(entity.getDownloadId()));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
    }

    /**
     * True once the title content has been downloaded and extracted (download entity status 5),
     * so the reader, the index lists, history and search have something to show.
     */
    public static boolean hasAccess(Context context) {
        DownloadEntity entity = AppPrefs.getCurrentDownloadEntity();
        return entity != null && entity.getStatus() == 5;
    }

    /**
     * Tints the item's icon with the given colour resource.
     */
    public static void tintMenuItem(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
            item.setIcon(icon);
        }
    }

    public static boolean isFavourite(String title) {
        return indexOf(AppPrefs.getFavoriteTopics(), title) >= 0;
    }

    /**
     * Appends the topic to the favourites unless one with the same title is already there.
     */
    public static void addFavourite(HistoryItem item) {
        HistoryItem[] stored = AppPrefs.getFavoriteTopics();
        List<HistoryItem> items = toList(stored);
        if (indexOf(stored, item.getTitle()) < 0) {
            items.add(item);
            AppPrefs.setFavoriteTopics(items.toArray(new HistoryItem[0]));
        }
    }

    public static void removeFavourite(HistoryItem item) {
        HistoryItem[] stored = AppPrefs.getFavoriteTopics();
        List<HistoryItem> items = toList(stored);
        int index = indexOf(stored, item.getTitle());
        if (index >= 0) {
            items.remove(index);
            AppPrefs.setFavoriteTopics(items.toArray(new HistoryItem[0]));
        }
    }

    /**
     * Puts the topic first in the history, dropping an earlier entry with the same title.
     */
    public static void addToHistory(HistoryItem item) {
        HistoryItem[] stored = AppPrefs.getHistoryItems();
        List<HistoryItem> items = toList(stored);
        int index = indexOf(stored, item.getTitle());
        if (index >= 0) {
            items.remove(index);
        }
        items.add(0, item);
        AppPrefs.setHistoryItems(items.toArray(new HistoryItem[0]));
    }

    /**
     * Local copy of a media link: the last path segment under the app's "media" files folder.
     */
    public static String getMediaFilePath(String mediaUrl) {
        String name = Uri.parse(mediaUrl).getLastPathSegment();
        File dir = StandaloneApplication.getAppContext().getExternalFilesDir("media");
        return new File(dir, name == null ? "" : name).getAbsolutePath();
    }

    /**
     * Opens the media in a viewer app: the local copy when it exists, otherwise the link itself.
     */
    public static void openMedia(String mediaUrl, Activity activity, String mediaFilePath) {
        File file = new File(mediaFilePath);
        Uri uri = file.isFile() ? Uri.fromFile(file) : Uri.parse(mediaUrl);
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mediaUrl));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(activity, activity.getString(R.string.app_launch_failure), Toast.LENGTH_LONG).show();
        }
    }

    private static int indexOf(HistoryItem[] items, String title) {
        if (items != null && title != null) {
            for (int i = 0; i < items.length; i++) {
                if (title.equals(items[i].getTitle())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static List<HistoryItem> toList(HistoryItem[] items) {
        return items == null ? new ArrayList<HistoryItem>() : new ArrayList<>(Arrays.asList(items));
    }
}
