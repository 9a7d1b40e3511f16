/*
 * Keeps a voucher's splash images in the voucher directory up to date by comparing a local and a
 * remote version number. onHandleWork copies the voucher code and the manifest and zip URLs from
 * the intent into fields. checkForUpdate then reads the version stored in the voucher's .manifest
 * file and the one served at the manifest URL. When there is no usable local version, or the
 * remote one is larger, performUpdate stores the new manifest, downloads the voucher's .zip and
 * extracts it into the voucher directory. downloadZip sets destinationDir and zipFileName, which
 * installZip then reads, so installZip runs only after a successful download.
 */
package com.telbeza.lonestar.repository.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.remote.util.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public  class VoucherSplashImagesUpdateService extends JobIntentService {


    /**
     * These fields are set per work item in onHandleWork. JobIntentService runs items one at a
     * time on one background thread, so each item overwrites them before they are used.
     */
    private String voucherCode;
    private String manifestUrl;
    private String zipUrl;
    /**
     * zipFileName and destinationDir are filled in by downloadZip, not by onHandleWork.
     */
    private String zipFileName;
    private String destinationDir;


    public static void enqueueVoucherUpdate(Context context, Intent intent) {
        // Job id 1006 has to stay the same for every enqueue of this class.
        JobIntentService.enqueueWork(context, VoucherSplashImagesUpdateService.class, 1006, intent);

    }


    private void checkForUpdate() {
        // Stops before anything is read or written when the file names built from the voucher code
        // would not sit directly in the voucher directory.
        if (!isInVoucherDir(voucherCode + ".manifest") || !isInVoucherDir(voucherCode + ".zip")) {
            return;
        }

        Long localVersion = readLocalVersion();
        Long remoteVersion = readRemoteVersion();

        // No readable local version forces an update. Once a local version exists, a remote
        // version that could not be read or parsed (null) never triggers one. For local 3 and
        // remote 4 the update runs; for remote 3 it does not.
        if (localVersion == null) {
            performUpdate();
        } else {
            if ((remoteVersion != null) && (remoteVersion > localVersion)) {
                performUpdate();
            }
        }
    }


    private boolean isInVoucherDir(String fileName) {
        try {
            // Canonical paths resolve .. segments. A code of ../x therefore gives a target whose
            // parent is the voucher directory's parent, and the check fails. A code of sub/x fails
            // too, because its parent is base/sub.
            File base = new File(AppStorage.getVoucherDir(getApplicationContext())).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void performUpdate() {
        downloadManifest();
        if (!downloadZip()) {
            // Without its zip the new manifest is dropped, so the next check updates again.
            new File(AppStorage.getVoucherDir(getApplicationContext()), voucherCode + ".manifest").delete();
            return;
        }
        installZip();
    }

    /**
     * Fetches the manifest URL a second time, after readRemoteVersion, and stores it as the new
     * local version file. Failures are only printed, and performUpdate goes on to the zip either
     * way.
     */
    private void downloadManifest() {
        String fileURL = manifestUrl;
        String saveDir = "";
        try {
            URL url = new URL(fileURL);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream stream = urlConnection.getInputStream();

            int fileSize = urlConnection.getContentLength();
            saveDir = AppStorage.getVoucherDir(getApplicationContext());

            // Create the directory if it is missing
            File dir = new File(saveDir);
            if (!dir.exists()) {
                // mkdir creates only the last directory level.
                dir.mkdir();
            }

            String manifestFileLocation = AppStorage.getVoucherDir(getApplicationContext())  + File.separator + voucherCode + ".manifest";
            File manifestFile = new File(manifestFileLocation);
            if (manifestFile.exists()) {
                manifestFile.delete();
            }

            manifestFile.createNewFile();

            FileOutputStream manifestOutputStream = new FileOutputStream(manifestFileLocation, true);

            // Stream the file contents to a local file
            byte[] buffer = new byte[1024];
            int bufferLength;

            // track total bytes read
            int totalBytes = 0;
            int oldprogress = 0;

            // Reads until the announced length is reached, or to the end of the stream when the
            // length is unknown (-1).
            while ((fileSize < 0 || totalBytes < fileSize) && (bufferLength = stream.read(buffer)) != -1) {
                if (bufferLength > -1) {
                    manifestOutputStream.write(buffer, 0, bufferLength);
                    // Calculate progress
                    totalBytes += bufferLength;
                    int progress = ((int) ((totalBytes * 100) / fileSize));
                    if (progress > oldprogress) {
                        oldprogress = progress;
                    }
                }
            }
            manifestOutputStream.flush();
            manifestOutputStream.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the whole zip was streamed to disk. On false, performUpdate removes the
     * manifest just written.
     */
    private boolean downloadZip() {
        String fileURL = zipUrl;
        try {
            URL url = new URL(fileURL);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream zipInputStream = urlConnection.getInputStream();

            int fileSize = urlConnection.getContentLength();
            destinationDir = AppStorage.getVoucherDir(getApplicationContext());

            zipFileName = voucherCode + ".zip";
            File zipFile = new File(destinationDir + File.separator + zipFileName);

            if (zipFile.exists()) {
                zipFile.delete();
            }

            zipFile.createNewFile();

            FileOutputStream zipOutput = new FileOutputStream(destinationDir + File.separator + zipFileName, true);

            // Stream the file contents to a local file
            byte[] buffer = new byte[1024];
            int bufferLength;

            // track total bytes read
            int totalBytes = 0;
            int oldprogress = 0;

            while ((fileSize < 0 || totalBytes < fileSize) && (bufferLength = zipInputStream.read(buffer)) != -1) {
                if (bufferLength > -1) {
                    zipOutput.write(buffer, 0, bufferLength);
                    // Calculate progress
                    totalBytes += bufferLength;
                    int progress = ((int) ((totalBytes * 100) / fileSize));
                    if (progress > oldprogress) {
                        oldprogress = progress;
                    }
                }
            }
            zipOutput.flush();
            zipOutput.close();
            zipInputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void installZip() {
        try {
            // Extracts into the same directory, then removes the archive. If extraction throws,
            // the zip stays in place and the exception is only printed.
            ZipUtils.extract(this, destinationDir + File.separator + zipFileName, destinationDir);
            FileUtils.deleteFile(destinationDir + File.separator + zipFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the manifest cannot be read, is empty after newlines are removed, or is
     * not a whole number, so each of these cases leads checkForUpdate to update. A file containing
     * "12\n" yields 12.
     */
    private Long readLocalVersion() {
        String voucherDir = AppStorage.getVoucherDir(getApplicationContext());
        Long version = null;
        String content = null;
        try {

            String manifestFileName = voucherCode + ".manifest";

            if (manifestFileName != null) {
                content = FileUtils.readFile(getApplicationContext(), voucherDir + File.separator + manifestFileName);
                content = content.replace("\n", "");

                if("".equals(content)) {
                    return null;
                }

                // Long.valueOf does not trim, so spaces or a carriage return left in the file make
                // parsing fail and return null.
                version = Long.valueOf(content);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    private  Long readRemoteVersion() {
        // Lines are joined without separators, so "12\n" becomes "12", and "1\n2" becomes "12" as
        // well.
        StringBuilder content = new StringBuilder();
        String fileURL = manifestUrl;

        try {
            // create a url object
            URL url = new URL(fileURL);

            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed fetch leaves the builder empty and ends here with null.
        if(content.toString().equals("")) {return null;}

        try {
            return Long.valueOf(content.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // getExtras() must be non-null here.
        voucherCode = intent.getExtras().getString("voucher_code");
        manifestUrl =  intent.getExtras().getString("voucher_manifest_file_path");
        zipUrl =  intent.getExtras().getString("voucher_zip_file_path");
        checkForUpdate();
    }
}
