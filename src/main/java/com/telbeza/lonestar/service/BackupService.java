/*
 * Uploads the account's user data as a JSON backup over HTTPS and tells the user how it went.
 * onHandleIntent fills the context, account manager and customer id fields, marks a backup as in
 * progress in AppPrefs and shows a start notification. It then runs performBackup, clears the flag
 * and shows a success or failure message. performBackup catches every exception, so the flag is
 * cleared whenever it returns.
 */
package com.telbeza.lonestar.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.remote.util.SslProvider;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PURPOSE - background service to complete data backups.
 * <p>
 * Extends base {@link IntentService} class.
 */

public class BackupService extends IntentService {

    private Context context;
    private String logTag = BackupService.class.getSimpleName();
    private AccountManager accountManager;
    private String customerId;

    public BackupService() {
        super(BackupService.class.getSimpleName());
    }

    /**
     * Completes backup operation.
     *
     * @return <code>true</code> - backup successful <code>false</code> otherwise.
     */
    private boolean performBackup() {

        boolean retVal = false;

        try {

            // With no user data, nothing is sent and the result stays false.
            if (accountManager.getUserData() != null) {

                Log.i(logTag, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>" + accountManager.getUserData());

                String backupDataToJsonString = buildBackupJson();

                // url to hit webservice, then retrieve response code

                String serviceUrl = "https://sync.publisher.example/api/v1.0/customerdata/";

                Log.i(logTag, "url>>>" + serviceUrl);
                HttpsURLConnection conn = (HttpsURLConnection) new URL(serviceUrl).openConnection();
                byte[] postDataBytes = backupDataToJsonString.getBytes("utf-8");
                conn.setRequestMethod("POST");
                // The socket factory comes from SslProvider rather than the platform default.
                conn.setSSLSocketFactory(SslProvider.getInstance(BackupService.this).getSslContext().getSocketFactory());
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(30000);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(postDataBytes);
                os.flush();
                os.close();
                // Only HTTP 200 counts as success. Another 2xx code such as 201 is reported as a
                // failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    retVal = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Converts user object model to JSON data string.
     *
     * @return json data string for backup
     */
    private String buildBackupJson() {

        // customer_id is put into the object that getUserData returns, and then the whole object
        // is serialized. With a null customerId, org.json's put removes any existing customer_id
        // key instead of adding one.
        JSONObject jsonObject = accountManager.getUserData();

        try {
            jsonObject.put("customer_id", customerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        context = getApplicationContext();

        accountManager = AccountManager.getInstance(context);

        // This is null when the intent carries no user_id extra.
        customerId = intent.getStringExtra("user_id");

        AppPrefs.setBackupProgress(true);

        // notify progress message to user
        String toastMsg = context.getResources().getString(R.string.msg_backup_started);
        accountManager.showNotification(context, toastMsg);

        boolean isBackupSuccess = performBackup();

        AppPrefs.setBackupProgress(false);

        // notify progress message to user

        if (isBackupSuccess) {
            toastMsg = context.getResources().getString(R.string.backup_success_msg);
        } else {
            toastMsg = context.getResources().getString(R.string.backup_failure_msg);
        }
        accountManager.showNotification(context, toastMsg);
    }
}
