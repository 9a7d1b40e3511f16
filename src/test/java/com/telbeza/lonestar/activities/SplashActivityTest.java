/*
 * Robolectric tests of SplashActivity's launch timing and its branches: the EULA on first run,
 * HomeActivity once the EULA was accepted, a pause in the background, and the alert shown with no
 * network. The launch helper runs the main looper to 1 ms before the 1500 ms mark and checks that
 * nothing has started or shown yet, then steps across it. AppPrefs state written in a test carries
 * into later launches in that test, and the second launch in the first test depends on this.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telbeza.lonestar.util.AppPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** Launch: the splash layout for 1.5 s, then the EULA, HomeActivity or the no-internet alert. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Launches a SplashActivity and returns it just after its 1500 ms step has run.
     */
    private SplashActivity launch() {
        long start = SystemClock.uptimeMillis();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Idles to start + 1499, however much clock time setup used; if setup took 0 ms, this
        // idles 1499 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 1499 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("dialog"));
        // The one further millisecond reaches 1500 ms, when the splash must move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return splash;
    }

    @Test
    public void firstRunShowsEulaAndAcceptingOpensHome() {
        SplashActivity splash = launch();
        DialogFragment eula = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Accepting the EULA stored that fact, so this launch goes straight to HomeActivity.
        SplashActivity later = launch();
        assertEquals(HomeActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertNull(later.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(AppPrefs.getEulaShown());
    }

    @Test
    public void leavingDuringTheSplashShowsTheEulaOnReturn() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.pause().stop().saveInstanceState(new Bundle());
        // Five seconds while stopped, well past 1500 ms, must still show no dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        controller.restart().resume();
        // The EULA dialog fragment must appear within 1500 ms of resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment);
    }

    @Test
    public void offlineFirstRunAlertClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity service reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(splash.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // Closing the alert starts nothing, not even HomeActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
