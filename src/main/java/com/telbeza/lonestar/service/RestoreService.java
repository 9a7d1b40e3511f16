/*
 * Restores a user's backup from the sync server into the app's Notes/latest_common.json file.
 * onHandleIntent first asks the backup_available endpoint. Only on a success status does it
 * download the restore endpoint's JSON and hand it to writeNotesFile. When no backup is found, it
 * shows the backup failure notification and sends no broadcast. A restore that has started reports
 * through a restore_status broadcast carrying is_restore_success, and both broadcast methods clear
 * the restore flag in AppPrefs that restoreBackup sets just before writing.
 */
package com.telbeza.lonestar.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.remote.util.SslProvider;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PURPOSE - background service to complete restore operation.
 * <p></p>
 * Extends base {@link IntentService} class.
 */
public class RestoreService extends IntentService {

    private AccountManager accountManager;
    private Context context;

    public RestoreService() {
        super(RestoreService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        context = getApplicationContext();
        accountManager = AccountManager.getInstance(context);
        String userId = intent.getExtras().getString("user_id");

        //check user backup available
        boolean isBackupAvail = isBackupAvailable(userId);

        // When the availability check fails for any reason, including a network error, the user
        // gets the same failure notification.
        if (isBackupAvail) {
            restoreBackup(userId);
        } else {
            accountManager.showNotification(context, context.getResources().getString(R.string.backup_failure_msg));
        }
    }

    /**
     * Sends the same request and parsing as the standalone availability check but answers with a
     * boolean. It returns true only for a parsed status of success. Any other status, error body
     * or exception is swallowed and gives false. synchronized locks on this service instance.
     */
    private synchronized boolean isBackupAvailable(String userId) {

        HttpsURLConnection connection = null;
        String responseStatus;

        try {
            URL url = new URL("https://sync.publisher.example/api/v1.0/customerdata/backup_available/" + userId);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setSSLSocketFactory(SslProvider.getInstance(RestoreService.this).getSslContext().getSocketFactory());

            BufferedReader bufferedReader;
            // Error replies are parsed too, so the status field decides the result, not the HTTP
            // code.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }

            StringBuilder builder = new StringBuilder();
            String httpResponse = null;
            while ((httpResponse = bufferedReader.readLine()) != null) {
                builder.append(httpResponse + " ");
            }
            bufferedReader.close();

            String response = builder.toString();
            JSONObject jsonObject = new JSONObject(response);
            responseStatus = jsonObject.getString("status");

            if (responseStatus != null && responseStatus.equals("success")) {
                // Backup is available
                return true;
            }

        } catch (MalformedURLException e) {
        } catch (ProtocolException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return false;
    }

    private void restoreBackup(String userId) {
        HttpsURLConnection connection = null;

        try {
            String restoreBackupUrl = "https://sync.publisher.example/api/v1.0/customerdata/restore/" + userId;
            URL url = new URL(restoreBackupUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setSSLSocketFactory(SslProvider.getInstance(RestoreService.this).getSslContext().getSocketFactory());

            // Unlike the availability check, any code other than 200 is a failure here, and the
            // body is not read.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                String httpResponse = null;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();

                while ((httpResponse = bufferedReader.readLine()) != null) {
                    builder.append(httpResponse + " ");
                }
                bufferedReader.close();

                String remoteJson = builder.toString();
                JSONObject jsonObject = new JSONObject(remoteJson);
                // The flag is set only once the reply has parsed as JSON. The broadcasts that
                // writeNotesFile sends clear it again.
                AppPrefs.setRestoreProgress(true);
                writeNotesFile(jsonObject);

            } else {
                broadcastRestoreFailed();
            }

        } catch (MalformedURLException e) {
            broadcastRestoreFailed();
        } catch (ProtocolException e) {
            broadcastRestoreFailed();
        } catch (IOException e) {
            broadcastRestoreFailed();
        } catch (JSONException e) {
            broadcastRestoreFailed();
        } catch (Exception e) {
            broadcastRestoreFailed();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Write user data string into specific user mapped json file.
     *
     * @param jsonData json data string
     */
    private void writeNotesFile(JSONObject jsonData) {
        // Replaces any existing latest_common.json with the text of jsonData, written in the
        // platform default charset. A successful write and an IOException each send one
        // restore_status broadcast.
        try {

            // first delete old file if exists
            String notesFilePath = context.getFilesDir() + "/Notes/" + "latest_common" + ".json";
            boolean isFileExists = FileUtils.fileExists(notesFilePath);
            if (isFileExists) {
                File oldFile = new File(notesFilePath);
                oldFile.delete();
            }

            // create new file to write
            String notesDirPath = context.getFilesDir() + "/Notes";
            File notesDir = new File(notesDirPath);
            // mkdirs also creates missing parent directories, so the write works on a first
            // restore.
            if (!notesDir.exists()) {
                notesDir.mkdirs();
            }

            File notesFile = new File(notesDir, "latest_common" + ".json");

            try {
                notesFile.createNewFile();
                FileOutputStream stream = new FileOutputStream(notesFile);
                OutputStreamWriter out = new OutputStreamWriter(stream);
                out.append(jsonData.toString());
                // Closing the writer flushes its buffered text into the file before the success
                // broadcast is sent.
                out.close();
                stream.flush();
                stream.close();

                // Sent only after the file has been written and closed.
                broadcastRestoreSucceeded();
            } catch (IOException e1) {
                Log.e("Exception", "File write failed: " + e1.toString());
                broadcastRestoreFailed();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the restore flag before the broadcast is sent.
     */
    private void broadcastRestoreSucceeded() {
        AppPrefs.setRestoreProgress(false);
        Intent intent = new Intent();
        intent.putExtra("is_restore_success", true);
        intent.setAction("com.telbeza.lonestar.restore_status");
        sendBroadcast(intent);
    }

    private void broadcastRestoreFailed() {
        AppPrefs.setRestoreProgress(false);
        Intent intent = new Intent();
        intent.putExtra("is_restore_success", false);
        intent.setAction("com.telbeza.lonestar.restore_status");
        sendBroadcast(intent);
    }

}
