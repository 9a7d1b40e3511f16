/*
 * Displays either inline HTML from the "web_view_data" extra or a page from "web_view_url" in a
 * JavaScript-enabled WebView, with an optional footer toolbar for back, forward, reload and close.
 * In HTML mode, an optional delay in seconds finishes the activity, and a "do not show" label
 * stores an AppPrefs flag. CustomWebViewClient sends every navigation through shouldLoadUrl, which
 * hands itms, http, https, mailto and tel links to SkyscapeLinks instead of loading them. The
 * client also switches the progress bar around page loads and settles SSL errors against a pinned
 * certificate from SslProvider. The hardware back key walks the page history before leaving.
 */
package com.telbeza.lonestar.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.remote.util.SslProvider;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.SkyscapeLinks;
import com.telbeza.lonestar.util.InternetChecker;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private boolean isHtmlData;
    private TextView doNotShowText;
    private ImageButton closeButton;
    private boolean showDoNotShowText;

    private Toolbar footerToolbar;
    private ImageButton footerCloseButton;
    private ImageButton forwardButton;
    private ImageButton backButton;
    private ImageButton reloadButton;

    private boolean showBottomToolbar;
    private boolean isCloseEnabled;
    private long autoHideDelay;

    /**
     * Always returns true, so the WebView never follows a link on its own. Links with the listed
     * schemes go to SkyscapeLinks, and any other URL is loaded explicitly with view.loadUrl. For
     * example, "itms:..." is rewritten to "https:..." before it is opened.
     */
    private boolean shouldLoadUrl(WebView view, String url) {
        // The spinner shows at once. The external-link branch hides it again, and loaded pages
        // hide it in onPageFinished.
        progressBar.setVisibility(View.VISIBLE);
        if (url.startsWith("itms:") || url.startsWith("http:") || url.startsWith("https:") || url.startsWith("mailto:") || url.startsWith("tel:")) {

            final String finalUrl = url.startsWith("itms:") ? url.replace("itms:", "https:") : url;
            // Runs on the UI thread to stop the current load, hide the spinner and open the link.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    progressBar.setVisibility(View.GONE);
                    SkyscapeLinks.openLink(WebViewActivity.this, finalUrl);
                }
            });
        } else {
            view.loadUrl(url);
        }
        return true;
    }

    private void showNoInternetDialog() {

        String msg;
        final String title = getResources().getString(R.string.shortName);
        // Launches flagged "from_Medbeats_Card" get a fixed message; all others get the string
        // resource.
        boolean showAlert= getIntent().getBooleanExtra("from_Medbeats_Card",false);
        if(showAlert){
            msg = "Internet connection required to view MedBeats";
        }else{
            msg = getResources().getString(R.string.message_check_internet);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        doNotShowText = findViewById(R.id.tv_do_not_show);
        closeButton = findViewById(R.id.btn_close);

        footerToolbar = findViewById(R.id.webview_footer_toolbar);
        footerCloseButton = footerToolbar.findViewById(R.id.toolbar_btn_close);
        reloadButton = footerToolbar.findViewById(R.id.reload);
        backButton = footerToolbar.findViewById(R.id.navigation_back);
        forwardButton = footerToolbar.findViewById(R.id.navigation_forward);

        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        Intent intent = getIntent();
        isHtmlData = intent.getBooleanExtra("is_html_data", false);
        showBottomToolbar = intent.getBooleanExtra("is_bottom_toolbar_enable", false);
        // The close button defaults to shown, while the HTML mode and the footer toolbar default
        // to off.
        isCloseEnabled = intent.getBooleanExtra("is_close_enable", true);
        if (isHtmlData) {
            String data = intent.getStringExtra("web_view_data");
            // With a null base URL the HTML loads against about:blank.
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

            autoHideDelay = intent.getLongExtra("web_view_auto_hide_duration", 0L);
            // The extra is in seconds. A value of 5 posts finish after 5 * 1000 = 5000 ms, and 0
            // or a missing extra means no auto close.
            if (autoHideDelay != 0) {
                Runnable hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };

                Handler handler = new Handler();
                handler.postDelayed(hideRunnable, autoHideDelay * 1000);
            }

            showDoNotShowText = intent.getBooleanExtra("show_do_not_show_text", false);
            if (showDoNotShowText) {
                doNotShowText.setVisibility(View.VISIBLE);
            } else {
                doNotShowText.setVisibility(View.GONE);
            }
        } else {
            String url = intent.getStringExtra("web_view_url");
            Boolean isConnected = new InternetChecker(getApplicationContext()).isConnected();
            // Only URLs starting with "http" need a connection. Other URLs load even when offline.
            if (!isConnected && url.startsWith("http")) {
                showNoInternetDialog();
            } else {
                webView.loadUrl(url);
            }
        }

        if (showBottomToolbar) {
            footerToolbar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the toolbar's space in the layout.
            footerToolbar.setVisibility(View.INVISIBLE);
        }

        if (isCloseEnabled) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }


        // Looks up the same button again, so the listener lands on the view whose visibility was
        // set above.
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        doNotShowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the flag that suppresses the custom voucher splash, then closes.
                AppPrefs.setDoNotShowCustomVoucherSplash(true);
                finish();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        footerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Newer WebViews call the request overload and older ones the string overload; both lead
         * to shouldLoadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldLoadUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldLoadUrl(view, url);
        }

        // Proceeds only when the error is an untrusted issuer and the server certificate is signed
        // by the pinned certificate
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any other error, lookup or verify failure falls back to the default handling, which
            // cancels the load.
            SslCertificate serverCertificate = error.getCertificate();
            // SslProvider maps the server certificate to a Certificate and supplies the pinned
            // one. Either may be null, which sends the error to the default handling.
            Certificate cert = SslProvider.getInstance(WebViewActivity.this).findCertificate(serverCertificate);
            Certificate pinnedCert = SslProvider.getInstance(WebViewActivity.this).getPinnedCertificate();
            if (error.getPrimaryError() == SslError.SSL_UNTRUSTED && cert != null && pinnedCert != null) {
                try {
                    // verify throws unless cert is signed by the pinned certificate's key. Only
                    // when it succeeds does proceed let the load continue.
                    cert.verify(pinnedCert.getPublicKey());
                    handler.proceed();
                } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                    super.onReceivedSslError(view, handler, error);
                    e.printStackTrace();
                }
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // The WebView stays hidden behind the spinner until onPageFinished shows it again.
            webView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page history. Only when there is no history does the
        // activity's default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
