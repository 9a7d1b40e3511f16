/*
 * Shows the account registration site in a web view and turns its final redirect into stored
 * credentials and an activity result. onCreate reads the caller's flags, finds the views and loads
 * the registration address with the device id appended. Without a connection it shows a dialog
 * that closes the activity instead. setupWebView installs a client whose two URL callbacks both go
 * to handleUrl, which parses the customer id and username, saves them through storeCredentials and
 * reports back through finishWithResult. A certificate error is let through only when the
 * presented certificate verifies against the pinned one from SslProvider.
 */
package com.telbeza.lonestar.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import com.telbeza.Lonestar.fmcc.R
import com.telbeza.lonestar.remote.util.SslProvider
import com.telbeza.lonestar.util.AppPrefs
import com.telbeza.lonestar.util.AppUtils
import com.telbeza.lonestar.util.InternetChecker

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.util.StringTokenizer

class RegistrationVoucher : BaseActivity() {
  private lateinit var loadingProgressBar: ProgressBar
  private lateinit var registrationWebView: WebView
  /**
   * Set to "Register" in onCreate, and put in the result only when a redeem was attempted and
   * fromLogin is false.
   */
  private lateinit var voucherCode: String

  private lateinit var btnClose: ImageButton
  private lateinit var context: Context

  /**
   * Both flags are read from the launching intent in onCreate and only shape the extras built in
   * finishWithResult; fromLogin is true when its extra is absent.
   */
  private var voucherRedeemAttempted = false
  private var fromLogin = false

  // Method to store the credentials of the user
  private fun storeCredentials(customerId: String, username: String) {
    // handleUrl reaches this only after both values were found non-blank.
    AppPrefs.setAccountLinked(true)
    AppPrefs.setCustomerId(customerId)
    AppPrefs.setUsername(username)
  }

  // Method to set the activity result depending on the status received from the server, then close
  private fun finishWithResult(registerAction: String) {
    // Only "success_register" sets a result, with code 7 and extras; any other value skips it, so
    // finish() runs with no result set. Example: a redeem attempted and fromLogin false gives
    // extras link, true and voucherCode "Register".
    when (registerAction) {
      "success_register" -> {
        val intent = Intent()
        intent.putExtra("account_link_action", "link")
        intent.putExtra("isVoucherRedeemAttempted", voucherRedeemAttempted)
        if (voucherRedeemAttempted) {
          if (fromLogin) {
            intent.putExtra("askForRedeemDialog", true)
          } else {
            intent.putExtra("voucherCode", voucherCode)
          }
        }
        setResult(7, intent)
      }

    }

    finish()
  }

  private  fun setupWebView() {
    val webSettings = registrationWebView.settings
    webSettings.javaScriptEnabled = true
    webSettings.domStorageEnabled = true
    registrationWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)


    registrationWebView.webViewClient = object : WebViewClient() {
      override fun onReceivedSslError(
          view: WebView,
          handler: SslErrorHandler,
          error: SslError,
      ) {


        val newCertificate: Certificate? =
            SslProvider.getInstance(this@RegistrationVoucher)
                .findCertificate(error.certificate)
        val oldCertificate: Certificate? =
            SslProvider.getInstance(this@RegistrationVoucher).pinnedCertificate

        // Proceed only if the error is an untrusted issuer and the certificate is signed by the trusted
        // certificate, else use the default handling
        if (error.primaryError == SslError.SSL_UNTRUSTED && newCertificate != null && oldCertificate != null) {
          try {
            newCertificate.verify(oldCertificate.publicKey)
            handler.proceed()
          } catch (e: CertificateException) {
            super.onReceivedSslError(view, handler, error)
            e.printStackTrace()
          } catch (e: NoSuchAlgorithmException) {
            super.onReceivedSslError(view, handler, error)
            e.printStackTrace()
          } catch (e: InvalidKeyException) {
            super.onReceivedSslError(view, handler, error)
            e.printStackTrace()
          } catch (e: NoSuchProviderException) {
            super.onReceivedSslError(view, handler, error)
            e.printStackTrace()
          } catch (e: SignatureException) {
            super.onReceivedSslError(view, handler, error)
            e.printStackTrace()
          }
        } else {
          super.onReceivedSslError(view, handler, error)
        }

      }

      override fun shouldOverrideUrlLoading(
          view: WebView?,
          request: WebResourceRequest?,
      ): Boolean {

        // Both overloads, request-based and string-based, go to handleUrl, so parsing happens
        // whichever one the platform calls. Returning true keeps the web view from loading that
        // address.
        return handleUrl(request!!.url.toString())
      }

      override fun shouldOverrideUrlLoading(
          view: WebView?,
          url: String?,
      ): Boolean {
        return handleUrl(url!!)
      }

      override fun onPageFinished(
          view: WebView?,
          url: String?,
      ) {
        super.onPageFinished(view, url)
        // Runs after every page, so the spinner is hidden once the first page is shown.
        loadingProgressBar.visibility = View.GONE

      }
    }
  }

  /**
   * Only addresses containing "telbeza" are parsed; each token between '#' and '&' that contains
   * "c=" or "u=" gives a value after its first two characters.
   */
  private fun handleUrl(url: String): Boolean {
    var customerId = ""
    var username = ""
    if (url.toLowerCase().contains("telbeza")) {
      val lscustomerid = "c="
      val lsusername = "u="
      // Example: "...telbeza...#c=42&u=ann" splits into "...telbeza...", "c=42" and "u=ann",
      // giving customerId "42" and username "ann".
      val nextToken = StringTokenizer(url, "#&")
      while (nextToken.hasMoreTokens()) {
        val token = nextToken.nextToken()
        if (token.toLowerCase().contains(lscustomerid)) {
          customerId = token.substring(lscustomerid.length)
        } else if (token.toLowerCase().contains(lsusername)) {
          username = token.substring(lsusername.length)
        }
      }
      // If either value is missing or blank, the activity closes with no result and no credentials
      // are stored.
      if (customerId.trim().isEmpty() || username.trim().isEmpty()) {
        finish()
        return true

      } else {
        storeCredentials(customerId, username)
        finishWithResult("success_register")
      }
    } else {
      // Any other page of the registration site loads in the web view
      return false
    }

    // The page is processed, we should finish
    finish()
    return true
  }

  // Shows a dialog asking the user to connect to the internet, then closes the activity
  private fun showNoInternetDialog() {
    val TITLE = resources.getString(R.string.shortName)
    val builder = AlertDialog.Builder(this)
    builder.setTitle(TITLE)
    builder.setMessage("Please Connect to Internet and Try Again!")
            .setPositiveButton("OK", object : DialogInterface.OnClickListener {

                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    finish()
                }
            })
    builder.show()
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_registration_voucher_webview)
    context = this

    voucherRedeemAttempted = intent.getBooleanExtra("isVoucherRedeemAttempted", false)
    fromLogin = intent.getBooleanExtra("From Login", true)

    registrationWebView = findViewById(R.id.registration_webview)
    btnClose = findViewById(R.id.btn_close)
    loadingProgressBar = findViewById(R.id.loading_indicator)
    voucherCode = "Register"
    // The client has to be installed before loadUrl so the first redirect and any certificate
    // error reach it.
    setupWebView()


    var registerNewUserUrl = ""
    if (InternetChecker.isConnected()) {
      val baseUrl = "https://myaccount.vendor.example/registration?appcode=LS&devicetype=Android&os=and&deviceid="
      val deviceId = AppUtils.getSecureAndroidId(applicationContext)
      // The secure Android id becomes the value of the final deviceid query parameter.
      registerNewUserUrl = baseUrl + deviceId
      registrationWebView.loadUrl(registerNewUserUrl)
    } else {
      // Display the no-connection dialog
      loadingProgressBar.visibility = View.GONE

      showNoInternetDialog()
    }

    // Close button click action to close the activity
    btnClose.setOnClickListener {
      finish()

    }
  }


  // Lets the back key navigate the web view history first
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // Back first steps through the web view's history; only when none is left does the default
    // handling close the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (registrationWebView.canGoBack()) {
        registrationWebView.goBack()
        return true
      }
    }
    return super.onKeyDown(keyCode, event)
  }
}
