/*
 * Asks the sync server whether a backup exists for a user. The answer goes out as a broadcast with
 * action backup_availability_checked and a boolean is_backup_available extra. onHandleIntent
 * passes the user_id extra to checkBackupAvailable, which makes a GET request through the
 * SslProvider socket factory and parses the reply as JSON.
 */
package com.telbeza.lonestar.service;

import android.app.IntentService;
import android.content.Intent;

import com.telbeza.lonestar.remote.util.SslProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBackupService extends IntentService {

    public CheckBackupService() {
        super(CheckBackupService.class.getSimpleName());
    }

    private void broadcastBackupAvailable() {
        Intent intent = new Intent();
        intent.putExtra("is_backup_available", true);
        intent.setAction("com.telbeza.lonestar.backup_availability_checked");
        sendBroadcast(intent);
    }

    private void broadcastBackupUnavailable() {
        Intent intent = new Intent();
        intent.putExtra("is_backup_available", false);
        intent.setAction("com.telbeza.lonestar.backup_availability_checked");
        sendBroadcast(intent);
    }


    private void checkBackupAvailable(String userId) {

        HttpsURLConnection connection = null;
        String responseStatus;

        try {

            URL url = new URL("https://sync.publisher.example/api/v1.0/customerdata/backup_available/" + userId);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setSSLSocketFactory(SslProvider.getInstance(CheckBackupService.this).getSslContext().getSocketFactory());

            BufferedReader bufferedReader;
            // Non-200 replies are read from the error stream and parsed the same way. A body whose
            // status is success is therefore reported as available, whatever the HTTP code.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }

            StringBuilder builder = new StringBuilder();
            String httpResponse = null;
            while ((httpResponse = bufferedReader.readLine()) != null) {
                // Each line gets a trailing space when joined. The JSON parser ignores that
                // whitespace.
                builder.append(httpResponse + " ");
            }
            bufferedReader.close();

            String response = builder.toString();
            JSONObject jsonObject = new JSONObject(response);
            responseStatus = jsonObject.getString("status");

            // Any status other than success, for example failed, counts as unavailable. A missing
            // status key throws JSONException and is reported the same way.
            if (responseStatus != null && responseStatus.equals("success")) {
                broadcastBackupAvailable();
            } else {
                broadcastBackupUnavailable();
            }

        } catch (MalformedURLException e) {
            broadcastBackupUnavailable();
        } catch (ProtocolException e) {
            broadcastBackupUnavailable();
        } catch (IOException e) {
            broadcastBackupUnavailable();
        } catch (JSONException e) {
            broadcastBackupUnavailable();
        } catch (Exception e) {
            broadcastBackupUnavailable();
        } finally {
            // Runs on every path, so the connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String userId = intent.getExtras().getString("user_id");

        checkBackupAvailable(userId);

    }
}
