/*
 * Runs as queued background work. It reads a version number from the content host's
 * catalog.manifest and compares it with the catalog_timestamp extra. Only when the host's version
 * is greater does it download catalog.json over the stored copy and broadcast
 * TimestampCallback.ACTION. TitleManagerService and CatalogImagesUpdateService read the file that
 * getCatalogFile names, and the images service reuses contentUrl and download.
 */
package com.telbeza.lonestar.repository.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.remote.callbacks.TimestampCallback;
import com.telbeza.lonestar.remote.util.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Replaces the stored catalog with the content host's when the host's catalog version (a
 * yyyyMMddHHmmss number) is newer than the catalog_timestamp extra, then signals TimestampCallback.
 */
public class CatalogContentsUpdateService extends JobIntentService {

    public static void enqueueContentsUpdate(Context context, Intent intent) {
        // Job id 1007; JobIntentService expects one id per service class, and the other services
        // here use 1008 and 1009.
        JobIntentService.enqueueWork(context, CatalogContentsUpdateService.class, 1007, intent);
    }

    /**
     * Where the title service reads the catalog once one has been fetched.
     */
    public static File getCatalogFile(Context context) {
        // Calling getBaseDirPath creates the base folder if it is missing.
        return new File(AppStorage.getBaseDirPath(context), "catalog.json");
    }

    static String contentUrl(Context context, String name) {
        // Every file is addressed under a folder named by the productUUID string resource, so
        // manifest, catalog and images all come from the same product's folder.
        return "http://download.content.example/download/ota/lonestar/"
                + context.getString(R.string.productUUID) + "/" + name;
    }

    static void download(String url, File target) throws IOException {
        target.getParentFile().mkdirs();
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.close();
        in.close();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String timestamp = intent.getStringExtra("catalog_timestamp");
        try {
            Scanner manifest = new Scanner(new URL(contentUrl(this, "catalog.manifest")).openStream(), "utf-8");
            // The manifest's first token is the version; a missing or non-numeric token throws and
            // ends the work without a download.
            long remoteVersion = manifest.nextLong();
            manifest.close();
            // With no extra the local version counts as 0, so any positive remote version wins;
            // for example, remote 20 against local 19 downloads, while remote 19 against local 19
            // does not.
            long localVersion = timestamp == null ? 0 : Long.parseLong(timestamp.trim());
            if (remoteVersion > localVersion) {
                download(contentUrl(this, "catalog.json"), getCatalogFile(this));
                // Sent only after the file has been written, so a receiver that reads the catalog
                // then finds the new one.
                sendBroadcast(new Intent(TimestampCallback.ACTION));
            }
        } catch (Exception e) {
            // Network, parse and file errors are only logged; no broadcast is sent in that case.
            e.printStackTrace();
        }
    }
}
