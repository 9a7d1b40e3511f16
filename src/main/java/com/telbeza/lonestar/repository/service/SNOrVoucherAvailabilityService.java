/*
 * Queued background work that builds a JSON request from the intent's string extras and product
 * list, and posts it over HTTPS using SslProvider's pinned-certificate SSLContext. It then
 * broadcasts the response body under VoucherResponseCallback.ACTION. The body is passed on as raw
 * text for the receiver to parse, whether it is a success or an error body.
 */
package com.telbeza.lonestar.repository.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.telbeza.lonestar.remote.callbacks.VoucherResponseCallback;
import com.telbeza.lonestar.remote.util.SslProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the licence server whether the user's serial number or voucher is still available, and
 * hands its JSON answer to VoucherResponseCallback.
 */
public class SNOrVoucherAvailabilityService extends JobIntentService {

    public static void enqueueAvailabilityCheck(Context context, Intent intent) {
        // Job id 1009, kept apart from the two catalog services' ids.
        JobIntentService.enqueueWork(context, SNOrVoucherAvailabilityService.class, 1009, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            ArrayList<String> products = intent.getStringArrayListExtra("in_app_product_list");
            JSONObject request = new JSONObject();
            for (String key : new String[] {"product_key", "customer_id", "email", "device_id",
                    "app_product_id", "voucher_code", "device_type", "device_model", "device_manufacturer"}) {
                // A missing extra gives null, and JSONObject.put with a null value removes the
                // key, so absent fields are left out of the request rather than sent as null.
                request.put(key, intent.getStringExtra(key));
            }
            // Without the list extra an empty array is sent, so this key is always present.
            request.put("in_app_product_list", products == null ? new JSONArray() : new JSONArray(products));

            HttpsURLConnection conn = (HttpsURLConnection) new URL("https://api.vendor.example/api/availability").openConnection();
            // If SslProvider failed to load its certificate, getSslContext returns null and this
            // line throws; the work then ends with no broadcast.
            conn.setSSLSocketFactory(SslProvider.getInstance(this).getSslContext().getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(request.toString().getBytes("utf-8"));
            os.close();
            // Any status other than 200 reads the error stream, so the receiver also gets the
            // server's error body; if that stream is null, the exception ends the work with no
            // broadcast.
            InputStream in = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            Intent answer = new Intent(VoucherResponseCallback.ACTION);
            answer.putExtra(VoucherResponseCallback.EXTRA_RESPONSE, builder.toString());
            sendBroadcast(answer);
        } catch (Exception e) {
            // Any failure is only logged, and no broadcast is sent.
            e.printStackTrace();
        }
    }
}
