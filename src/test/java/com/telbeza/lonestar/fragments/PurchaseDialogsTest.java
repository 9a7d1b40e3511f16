/*
 * Shows the in-app information dialog and the splash popup on bare AppCompat hosts built by
 * Robolectric, reads their text or WebView content, and closes them by button or timer. The first
 * test checks that confirming the notice starts HomeActivity. The second checks that the splash
 * HTML is loaded unchanged and that the popup hides itself after its auto-hide time. It also
 * checks that its do-not-show button both closes it and sets the preference.
 */
package com.telbeza.lonestar.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.util.AppPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sample-content notice and the splash popup, shown and closed as their host shows them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogsTest {

    @Test
    public void inAppInformationClosesToTheHomeScreen() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        InAppInformationDialog dialog = new InAppInformationDialog();
        dialog.show(host.getSupportFragmentManager(), "info");
        // Showing a DialogFragment is committed through the main looper, so the looper must idle
        // before getDialog returns the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertTrue(((TextView) shown.findViewById(android.R.id.message)).getText().toString().contains("Sample"));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // The shadow records the activity the host started without launching it, so its component
        // can be compared by class name.
        assertEquals(HomeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Packs the two arguments the popup reads: its HTML and an auto-hide time. The value 0 is used
     * below for a popup that stays until a button is pressed.
     */
    private SplashPopupDialog showSplash(String html, int autoHide) {
        Bundle bundle = new Bundle();
        bundle.putString("SplashData", html);
        bundle.putInt("web_view_auto_hide_duration", autoHide);
        SplashPopupDialog dialog = new SplashPopupDialog();
        dialog.setArguments(bundle);
        // Closing the popup recreates its host, so each popup gets a host of its own.
        dialog.show(Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager(), "splashDialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void splashShowsItsWholeHtmlHidesByItselfAndRemembersDoNotShow() {
        String html = "<html><body style=\"background-color:#F9FBFE\"><h1>Compliments of<br>Jane</h1></body></html>";
        SplashPopupDialog dialog = showSplash(html, 3);
        WebView body = dialog.getView().findViewById(R.id.tv_body);
        // The HTML must reach the WebView unchanged through loadDataWithBaseURL, including its
        // inline style.
        assertEquals(html, shadowOf(body).getLastLoadDataWithBaseURL().data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time with auto-hide 3, the fragment is dismissed and
        // getDialog returns null.
        assertNull(dialog.getDialog());

        dialog = showSplash(html, 0);
        dialog.getView().findViewById(R.id.btn_donotshow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());
        assertTrue(AppPrefs.getDoNotShowCustomVoucherSplash());
    }
}
