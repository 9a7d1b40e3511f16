/*
 * Robolectric tests of WebViewActivity, which is driven by intent extras naming a URL or inline
 * HTML, plus flags for the do-not-show text and the bottom toolbar. The helpers build a viewer
 * from an intent and reach the shadow of its web view. shownHtml rebuilds the HTML a device would
 * render, so inline pages can be compared as written. The tests cover the FAQ page opened from
 * HomeActivity's drawer with its SSL answers and external links, inline HTML with the toolbar and
 * the do-not-show text, and a URL opened with no network.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web viewer: opened from the drawer, with inline HTML, and offline. */
@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(WebViewActivity activity) {
        // The cast picks the shadowOf overload that returns a ShadowWebView.
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** The HTML a device shows for the page last given to the web view: HTML given to loadData is read as a URL, cut at '#' and unescaped at '%'. */
    static String shownHtml(WebView view) {
        ShadowWebView web = shadowOf(view);
        // Data from loadDataWithBaseURL is shown as given; only loadData data is cut and decoded.
        // For example, the inline test's styled paragraph sent through loadData would end as <p
        // style="color: once cut at '#', so that test's equality holds only if the viewer does not
        // use plain loadData.
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                : Uri.decode(web.getLastLoadData().data.split("#")[0]);
    }

    @Test
    public void faqLoadsItsPageAndHttpLinksLeaveTheApp() throws Exception {
        DevicePart.freshProcess();
        DevicePart.registerTitleService();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = home.findViewById(R.id.settings_drawer_layout);
        drawer.getMenu().performIdentifierAction(R.id.action_faq, 0);
        WebViewActivity viewer = open(shadowOf(home).getNextStartedActivity());
        ShadowWebView web = web(viewer);
        assertEquals(context.getString(R.string.faq_url), web.getLastLoadedUrl());
        assertEquals(View.GONE, viewer.findViewById(R.id.tv_do_not_show).getVisibility());
        // The viewer goes on past an untrusted certificate but cancels on an expired one, as
        // reported by AccountTest.sslAnswer.
        assertEquals("proceed", AccountTest.sslAnswer(viewer.findViewById(R.id.webView), SslError.SSL_UNTRUSTED));
        assertEquals("cancel", AccountTest.sslAnswer(viewer.findViewById(R.id.webView), SslError.SSL_EXPIRED));

        // Calls the client as a tapped link would; the http URL must leave the app as an
        // ACTION_VIEW intent.
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) viewer.findViewById(R.id.webView), "http://news.example/a");
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://news.example/a", link.getDataString());
    }

    @Test
    public void inlineHtmlFooterAndDoNotShow() {
        WebViewActivity viewer = open(new Intent(context, WebViewActivity.class)
                .putExtra("is_html_data", true).putExtra("web_view_data", "<p style=\"color:#d41944\">Hi, 100%</p>")
                .putExtra("show_do_not_show_text", true).putExtra("is_bottom_toolbar_enable", true));
        ShadowWebView web = web(viewer);
        assertEquals("<p style=\"color:#d41944\">Hi, 100%</p>", shownHtml(viewer.findViewById(R.id.webView)));
        // Pushed so the web view has history before the navigation buttons are pressed; each
        // button must reach the web view exactly once.
        web.pushEntryToHistory("about:a");
        web.pushEntryToHistory("about:b");
        viewer.findViewById(R.id.navigation_back).performClick();
        viewer.findViewById(R.id.navigation_forward).performClick();
        viewer.findViewById(R.id.reload).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
        viewer.findViewById(R.id.toolbar_btn_close).performClick();
        assertTrue(viewer.isFinishing());

        // This viewer has no toolbar extra; tapping the do-not-show text stores the preference and
        // closes the viewer.
        WebViewActivity splash = open(new Intent(context, WebViewActivity.class)
                .putExtra("is_html_data", true).putExtra("web_view_data", "<p>Hi</p>")
                .putExtra("show_do_not_show_text", true));
        splash.findViewById(R.id.tv_do_not_show).performClick();
        assertTrue(AppPrefs.getDoNotShowCustomVoucherSplash());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineUrlShowsAlertThatCloses() {
        // With no active network, opening a URL must raise an alert, and dismissing it closes the
        // viewer.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebViewActivity viewer = open(new Intent(context, WebViewActivity.class)
                .putExtra("web_view_url", context.getString(R.string.faq_url)));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
    }
}
