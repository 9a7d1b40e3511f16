/*
 * Sends a purchase receipt to a backend for verification on a background thread and reports the
 * outcome to a listener. onPreExecute tells the listener on the UI thread that work is starting.
 * doInBackground builds a JSON body from the first purchase and the BillingModel, posts it and
 * returns the response text. onPostExecute then picks a message and calls onVerifyResult. The
 * success field carries the HTTP outcome from the background step to onPostExecute.
 */
package com.telbeza.lonestar.billing

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast

import com.android.billingclient.api.Purchase
import com.telbeza.Lonestar.fmcc.R
import com.telbeza.lonestar.StandaloneApplication

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class ReceiptVerifyTask(
    private val billingModel: BillingModel,
    private val executeListener: VerifyListener
) : AsyncTask<Purchase, Void, String>() {

    /**
     * True only when the server answered 200; every exception path sets it to false before
     * returning "".
     */
    private var success: Boolean = false   // Stores the network call result

    // Builds the JSON request body from the purchase receipt
    private fun buildRequestBody(purchase: Purchase): ByteArray {
        val jsonObject = JSONObject()
        try {
            // Convert ReceiptData
            val originalJson = purchase.originalJson
            val base64Data = originalJson.toByteArray(charset("utf-8"))
            // The purchase JSON is encoded as UTF-8 and then Base64 with flag 0, which is
            // Base64.DEFAULT and wraps long output into lines.
            val rdat = Base64.encodeToString(base64Data, 0)
            jsonObject.put("DeviceCode", billingModel.accountId)
            jsonObject.put("ReceiptData", rdat)
            jsonObject.put("OS", "and")
            jsonObject.put("IsProduction", "true")
            jsonObject.put("CustomerID", billingModel.sessionId)
            if (!billingModel.metadata.isEmpty()) {
                // Metadata is put after the fixed fields, so a metadata key such as "OS" replaces
                // the fixed value, because JSONObject.put overwrites.
                for ((key, value) in billingModel.metadata.entries) {
                    jsonObject.put(key, value)
                }
            }
            return jsonObject.toString().toByteArray(charset("UTF-8"))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // Reached only when a put or the encoding failed; it returns the fields added so far,
        // encoded in the platform's default charset.
        return jsonObject.toString().toByteArray()
    }

    // Makes the post call to the backend with the purchase receipt
    override fun doInBackground(vararg purchases: Purchase): String {
        try {
            // Create the body for the POST request
            val requestBody = buildRequestBody(purchases[0])

            // Make the connection
            val url = URL("https://api.vendor.example/api/receipt")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Content-Length", requestBody.size.toString())
                // 10000 ms, that is 10 seconds, bounds connecting only.
                connectTimeout = 10000
                doOutput = true
            }

            // Send the body data
            conn.outputStream.apply {
                write(requestBody)
                flush()
                close()
            }

            // Read the response
            val respReader = when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // operation success
                    success = true
                    BufferedReader(InputStreamReader(conn.inputStream))
                }
                else -> {
                    success = false
                    BufferedReader(InputStreamReader(conn.errorStream))
                }
            }

            // Read the whole body and close the reader
            return respReader.use { it.readText() }
        }catch (ex:SocketTimeoutException){
            // Toasts have to be shown from the main thread
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(StandaloneApplication.getAppContext(),
                    "Connection Timed Out. Please Check Internet Connection",
                    Toast.LENGTH_LONG)
                        .show()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        success = false
        return ""
    }

    override fun onPostExecute(responseString: String) {
        var msg: String
        if (success) {
            // Success
            msg = StandaloneApplication.getAppContext().resources.getString(R.string.msg_purchase_success)
        } else {
            // Error verifying the purchase. Show the message the server gave us.
            val message = try {
                // Example: an error body {"message":"Receipt already used"} shows that text, while
                // "" from a failed call fails to parse and gives the generic error string.
                JSONObject(responseString)
            } catch (e: JSONException) {
                null
            }
            if (message != null && message.has("message")) {
                msg = JSONObject(responseString).getString("message")
            } else {
                msg = StandaloneApplication.getAppContext().resources.getString(R.string.msg_receipt_verify_err)
            }
        }
        executeListener.onVerifyResult(success, msg)
    }

    // Should be run on the UI thread
    override fun onPreExecute() {
        // The listener hears about the start on the UI thread before any network work begins.
        executeListener.onVerifyStart()
        super.onPreExecute()
    }

    /**
     * onVerifyResult receives the success flag and either the success text, the server's "message"
     * or the generic error text.
     */
    interface VerifyListener {
        fun onVerifyStart()
        fun onVerifyResult(result: Boolean, message: String)
    }

}
