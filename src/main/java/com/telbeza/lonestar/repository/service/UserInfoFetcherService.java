/*
 * Fetches the user's profile from a remote endpoint on a JobIntentService worker and merges it
 * into the current user. onHandleWork reads the user name and id extras and hands them to
 * fetchModules. fetchModules posts them as JSON through downloadFile, which saves the reply as
 * modules.json in the user data directory, and then parses that file in saveUserInfo. downloadFile
 * reports back through two instance fields: downloaded, set only after the whole body is written,
 * and filePath, the saved file's path. The USER_INFO_FETCHED broadcast goes out only when both the
 * download and the parse succeed.
 */
package com.telbeza.lonestar.repository.service;

import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import androidx.core.app.JobIntentService;

import com.telbeza.lonestar.remote.CurrentUserHolder;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.remote.util.SslProvider;
import com.telbeza.lonestar.repository.models.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFetcherService extends JobIntentService {

    /**
     * Path of the file written by the last downloadFile call. It is set before streaming begins,
     * so after a failed download it can name a partial file.
     */
    private String filePath;
    /**
     * True only once downloadFile has copied the full response and closed its streams. It is reset
     * to false at the start of each download, so fetchModules never parses the result of an
     * earlier run.
     */
    private boolean downloaded = false;


    /**
     * Enqueues work for this service.
     *
     * @param context context
     * @param intent  intent
     */
    public static void enqueueFetch(Context context, Intent intent) {
        // JobIntentService expects the same job id for every enqueue of a given class, so 1005 has
        // to stay fixed for this service.
        JobIntentService.enqueueWork(context, UserInfoFetcherService.class, 1005, intent);
    }

    private void setFilePath(String path) {
        this.filePath = path;
    }


    private void fetchModules(String userName, String userId) {

        // The trailing separator is needed because downloadFile joins the directory and the file
        // name by plain string concatenation.
        downloadFile("https://api.publisher.example/api/publishedData", AppStorage.getUserDataDir(getApplicationContext()) + File.separator, "modules.json", userName, userId);

        // The short-circuit order keeps saveUserInfo from reading the file when the download did
        // not complete.
        if (downloaded && saveUserInfo(filePath, userId, userName)) {
            broadcastUserInfoFetched();
        }
    }

    /**
     * Save user metadata locally
     */
    private boolean saveUserInfo(String filePath, String userId, String userName) {

        try {
            String json = FileUtils.readFile(getApplicationContext(), filePath);
            JSONObject jsonObject = new JSONObject(json);
            User user = CurrentUserHolder.getCurrentUser(getApplicationContext());

            // A user id of "0" is stored as the anonymous user. Null or any other id is copied as
            // given, together with the name.
            if (userId != null && userId.equals("0")) {
                user.setUserId("anonymous");
                user.setUserName("anonymous");
            } else {
                user.setUserId(userId);
                user.setUserName(userName);
            }

            // Only the five known keys are copied and other keys are ignored. A key present with
            // JSON null sets that field to null, and a key missing from the response leaves the
            // user's existing value unchanged.
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                Object value = jsonObject.isNull(key) ? null : jsonObject.get(key);

                if (key.equals("FirstName")) {
                    user.setFirstName((String) value);
                }

                if (key.equals("LastName")) {
                    user.setLastName((String) value);
                }

                if (key.equals("Profession")) {
                    user.setProfession((String) value);
                }

                if (key.equals("Speciality")) {
                    user.setSpeciality((String) value);
                }

                if (key.equals("AccountCreatedOn")) {
                    user.setAccCreationDate((String) value);
                }

            }

            // Reached only when reading and parsing the file succeeded. A JSONException or
            // IOException returns false instead, so fetchModules sends no broadcast.
            CurrentUserHolder.setCurrentUser(user);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Posts EmailId, CustomerId and AppCode as JSON to urlRequest and streams the reply into
     * targetDirectory plus outputFileName. The https and http branches do the same steps, except
     * that https installs the socket factory from SslProvider. Any exception is printed and leaves
     * downloaded false.
     */
    private void downloadFile(String urlRequest, String targetDirectory, String outputFileName, String name, String customer_id) {
        downloaded = false;
        try {
            HttpURLConnection conn = null;
            HttpsURLConnection sslConn = null;
            String requestMethod = "POST";
            InputStream in = null;
            URL url = new URL(urlRequest);

            // Https
            if (URLUtil.isHttpsUrl(urlRequest)) {
                sslConn = (HttpsURLConnection) url.openConnection();
                // Content-Length is taken from the UTF-8 byte count rather than the string length,
                // so non-ASCII names still match the body size.
                byte[] postDataBytes = buildRequestJson(name, customer_id).getBytes("utf-8");
                sslConn.setSSLSocketFactory(SslProvider.getInstance(this).getSslContext().getSocketFactory());
                sslConn.setRequestMethod(requestMethod);
                sslConn.setRequestProperty("Content-Type", "application/json");
                sslConn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                sslConn.setConnectTimeout(30000);
                sslConn.setDoOutput(true);
                sslConn.getOutputStream().write(postDataBytes);
                in = sslConn.getInputStream();

                // Size of the response and the output file
                int fileSize = sslConn.getContentLength();
                File outputFile = new File(targetDirectory + outputFileName);

                // The old file is deleted and recreated, so opening it in append mode below still
                // starts from an empty file.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                outputFile.createNewFile();

                setFilePath(outputFile.getPath());

                FileOutputStream out = new FileOutputStream(targetDirectory + outputFileName, true);
                // Stream the file contents to a local file
                byte[] buffer = new byte[1024];
                int bufferLength;

                // track total bytes read
                int totalBytes = 0;
                int oldprogress = 0;

                // With a known content length, reading stops once that many bytes are written.
                // When the server sends no length, getContentLength returns -1 and the loop runs
                // to the end of the stream.
                while ((fileSize < 0 || totalBytes < fileSize) && (bufferLength = in.read(buffer)) != -1) {
                    if (bufferLength > -1) {
                        out.write(buffer, 0, bufferLength);
                        // Calculate progress
                        totalBytes += bufferLength;
                        // For a 2048-byte reply, this gives 50 after the first 1024 bytes. With an
                        // unknown length of -1 the result is negative, so oldprogress stays 0.
                        int progress = ((int) ((totalBytes * 100) / fileSize));
                        if (progress > oldprogress) {
                            oldprogress = progress;
                        }
                    }
                }

                out.flush();
                out.close();

            } else {
                // Normal http connection
                conn = (HttpURLConnection) url.openConnection();
                byte[] postDataBytes = buildRequestJson(name, customer_id).getBytes("utf-8");
                conn.setRequestMethod(requestMethod);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(30000);
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                in = conn.getInputStream();

                // Size of the response and the output file
                int fileSize = conn.getContentLength();
                File outputFile = new File(targetDirectory + outputFileName);

                if (outputFile.exists()) {
                    outputFile.delete();
                }

                outputFile.createNewFile();

                setFilePath(outputFile.getPath());

                FileOutputStream out = new FileOutputStream(targetDirectory + outputFileName, true);
                // Stream the file contents to a local file
                byte[] buffer = new byte[1024];
                int bufferLength;

                // track total bytes read
                int totalBytes = 0;
                int oldprogress = 0;

                while ((fileSize < 0 || totalBytes < fileSize) && (bufferLength = in.read(buffer)) != -1) {
                    if (bufferLength > -1) {
                        out.write(buffer, 0, bufferLength);
                        // Calculate progress
                        totalBytes += bufferLength;
                        int progress = ((int) ((totalBytes * 100) / fileSize));
                        if (progress > oldprogress) {
                            oldprogress = progress;
                        }
                    }
                }

                out.flush();
                out.close();

            }

            // done with input stream
            in.close();
            // Reached only when no step above threw.
            downloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildRequestJson(String email, String customerId) {
        JSONObject requestJson = new JSONObject();

        try {
            // fetchModules passes the user name into the email parameter, so EmailId carries the
            // user_name extra.
            requestJson.put("EmailId", email);
            requestJson.put("CustomerId", customerId);
            requestJson.put("AppCode", "SH");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson.toString();
    }

    private void broadcastUserInfoFetched() {

        Intent intent = new Intent();
        intent.setAction("com.telbeza.lonestar.USER_INFO_FETCHED");
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // getExtras() must be non-null here. The name and id arrive as the user_name and user_id
        // extras.
        String name = intent.getExtras().getString("user_name");
        String customer_id = intent.getExtras().getString("user_id");
        fetchModules(name, customer_id);
    }


}
