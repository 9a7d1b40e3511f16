/*
 * Turns download and extraction status broadcasts into calls on abstract callbacks that a subclass
 * implements. onReceive reads the intent's action and matches it against fixed action strings. It
 * pulls any value the action carries (progress percent, manifest result or extraction status) from
 * the intent's extras, logs the event and calls the matching callback. A null intent, a null
 * action or an action that matches no case does nothing.
 */
package com.telbeza.lonestar.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class DownloadStatusReceiver extends BroadcastReceiver {

  private final String logTag = "DownloadManagerReceiver";

  public abstract void onDownloadProgress(int percent);

  public abstract void onManifestDownloaded(boolean downloadStatus);

  public abstract void onDownloadComplete();

  public abstract void onDownloadPaused();

  public abstract void onDownloadResumed();

  public abstract void onExtractionComplete();

  public abstract void onExtractionStarted();

  public abstract void onDownloadCancelled();

  /**
   * Each action calls at most one callback, and it does so on the thread that delivers the
   * broadcast.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      switch (action) {
        case "com.telbeza.lonestar.action.DOWNLOAD_PROGRESS":
          // Bundle.getInt returns 0 when the key is absent, so a progress broadcast without the
          // extra reports 0 percent.
          int percent = intent.getExtras().getInt("DOWNLOAD_PROGRESS");
          Log.d(logTag, ("ACTION_DOWNLOAD_PROGRESS : " + percent));
          onDownloadProgress(percent);
          break;
        case "com.telbeza.lonestar.action.TITLEMANIFEST_DOWNLOAD":
          Log.d(logTag, ("ACTION_TITLE_MANIFEST_DOWNLOAD"));
          // A missing status extra reads as false, which reports a failed manifest download.
          boolean status = intent.getExtras().getBoolean("MANIFEST_DOWNLOAD_STATUS");
          onManifestDownloaded(status);
          break;

        case "com.telbeza.lonestar.action.PAUSED":
          Log.d(logTag, ("ACTION_DOWNLOAD_PAUSED"));
          onDownloadPaused();
          break;

        case "com.telbeza.lonestar.action.RESUMED":
          Log.d(logTag, ("ACTION_DOWNLOAD_RESUMED"));
          onDownloadResumed();
          break;

        case "com.telbeza.lonestar.action.DOWNLOADED":
          Log.d(logTag, ("ACTION_DOWNLOAD_COMPLETE"));
          onDownloadComplete();
          break;

        case "com.telbeza.lonestar.action.ZIP_PROGRESS":
          // The default "" matches neither status below, so a broadcast with no status, or with
          // any other value, is logged but calls no callback.
          String extractStatus = intent.getExtras().getString("EXTRACT_STATUS", "");
          Log.d(logTag, "ACTION_EXTRACT : " + extractStatus);
          if ("EXTRACT_STATUS_PROGRESS".equals(extractStatus)) {
            onExtractionStarted();
          } else if ("EXTRACT_STATUS_COMPLETE".equals(extractStatus)) {
            onExtractionComplete();
          }
          break;
        case "com.telbeza.lonestar.action.CANCELLED":
          Log.d(logTag, ("ACTION_DOWNLOAD_CANCELLED"));
          onDownloadCancelled();
          break;
      }
    }
  }
}
