/*
 * Robolectric tests that drive the home activity through its lifecycle, with DevicePart setting up
 * the network type, the title service and the system download manager. The three tests cover the
 * first download of the sample title, later starts that reuse it, and the drawer and companion-app
 * entries. Assertions read state the activity keeps in AppPrefs and AppUtils, such as access and
 * the current download entity. Work posted to the main looper runs only when idle() or
 * DevicePart.await is called. Background work is waited for by loops that idle and sleep until a
 * condition holds, so each assertion sees the finished result.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.fragments.HomeFragment;
import com.telbeza.lonestar.models.DownloadEntity;
import com.telbeza.lonestar.models.HistoryItem;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The home screen: bound title service, first download of the sample title, and its parts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    /**
     * Runs every task already posted to the main looper. Clicks and lifecycle steps post their UI
     * work there, so callers idle before asserting on it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartDownloadsTheSampleTitleAndFillsTheHomeScreen() throws Exception {
        // The title service is connected before the activity is built, so it is already in place
        // when setup() takes the activity to resumed.
        DevicePart.connectTitleService();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        idle();
        // On the device's mobile network the app asks before it downloads; Ok starts it.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // On this prompt the accepting button is the negative one; the metered-network case below
        // finds "Cancel" on the positive button.
        assertEquals("Ok", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View screen = ((HomeFragment) home.getSupportFragmentManager().findFragmentByTag("HomeFragment")).getView();
        // While the download runs, the home's parts say so instead of acting.
        for (int i = 0; i < 200 && !AppUtils.isDownloadInProgress(); i++) {
            idle();
            Thread.sleep(50);
        }
        screen.findViewById(R.id.history_card).performClick();
        assertEquals(home.getString(R.string.msg_download_progress), ShadowToast.getTextOfLatestToast());
        TextView state = screen.findViewById(R.id.txt_downloaded);
        ProgressBar bar = screen.findViewById(R.id.progressBar_download);
        RecyclerView indexes = screen.findViewById(R.id.indices_list);
        // Each round lets queued downloads complete and then idles so the completion callbacks
        // run. The loop ends once the index list has an adapter, which is set only after the title
        // is in place.
        for (int i = 0; i < 200 && indexes.getAdapter() == null; i++) {
            DevicePart.completeDownloads();
            idle();
            Thread.sleep(50);
        }
        assertEquals(100, bar.getProgress());
        assertEquals(View.INVISIBLE, state.getVisibility());
        assertEquals(home.getString(R.string.download_success_msg), ShadowToast.getTextOfLatestToast());
        assertNotNull(indexes.getAdapter());
        assertTrue(indexes.getAdapter().getItemCount() > 0);
        // The cover is the downloaded poster (300x450), scaled for the screen's medium density.
        Bitmap cover = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_title_logo)).getDrawable()).getBitmap();
        // 300 becomes 100 and 450 becomes 150, the same one-third factor on both sides, so the
        // poster keeps its 2:3 shape.
        assertEquals(100, cover.getWidth());
        assertEquals(150, cover.getHeight());

        // The history popup lists the last topics opened.
        HistoryItem item = new HistoryItem();
        item.setTopicTitle("Chest pain");
        // The history entry is added before the tap, so the popup has a row to show.
        AppUtils.addToHistory(item);
        screen.findViewById(R.id.history_card).performClick();
        // The popup is created by the tap itself, so the latest popup window on the application is
        // the history list.
        View popup = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        ListView rows = popup.findViewById(R.id.list_index_entry);
        assertEquals("Chest pain", rows.getAdapter().getItem(0));

        // The news card opens the web viewer.
        screen.findViewById(R.id.favourites_notes_card).performClick();
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getStringExtra("web_view_url").startsWith("https://news.example/"));

        // Each arc menu opens from its button, and opening one closes the other.
        home.findViewById(R.id.galaxy_fab).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.galaxy_menu_layout).getVisibility());
        home.findViewById(R.id.user_setting_fab).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_setting_menu_layout).getVisibility());
        // Only the menu opened last keeps its button selected; the galaxy button loses its
        // selection when the settings menu opens.
        assertTrue(home.findViewById(R.id.user_setting_fab).isSelected());
        assertTrue(!home.findViewById(R.id.galaxy_fab).isSelected());

        // Takes the activity through pause, stop and destroy, so its teardown runs within the
        // test.
        controller.pause().stop().destroy();
    }

    /** Starts the home as the launcher does after the splash, and lets it connect to the title service. */
    private static ActivityController<HomeActivity> start() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return home;
    }

    /** Taps the home's Table of Contents; returns the reader it opens. */
    private static Intent tableOfContents(HomeActivity home) {
        RecyclerView indexes = home.findViewById(R.id.indices_list);
        // A RecyclerView creates view holders only after measure and layout. Without laying it out
        // at 480x800, findViewHolderForAdapterPosition(0) would find no row to click.
        indexes.measure(0, 0);
        indexes.layout(0, 0, 480, 800);
        indexes.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void downloadedTitleStaysReadableOnTheNextStarts() throws Exception {
        // Wi-Fi is set before the first start, so that start downloads without showing the prompt.
        DevicePart.network(ConnectivityManager.TYPE_WIFI);
        DevicePart.registerTitleService();
        ActivityController<HomeActivity> first = start();
        // Download completion is repeated on each check until the activity reports access, which
        // happens once the title is unpacked.
        DevicePart.await(() -> {
            DevicePart.completeDownloads();
            return AppUtils.hasAccess(first.get());
        });
        first.pause().stop().destroy();

        // Started again with the edition current, the title is not fetched again and opens.
        ActivityController<HomeActivity> again = start();
        HomeActivity home = again.get();
        DevicePart.await(() -> AppUtils.hasAccess(home));
        home.findViewById(R.id.history_card).performClick();
        // A second start that fetched again would show the in-progress toast on the history tap.
        // Any other latest toast shows that no download is running.
        assertNotEquals(home.getString(R.string.msg_download_progress), ShadowToast.getTextOfLatestToast());
        // The reader is built from the intent that the home's table-of-contents row started.
        SplitscreenActivity reader = Robolectric.buildActivity(SplitscreenActivity.class, tableOfContents(home)).setup().get();
        DevicePart.await(() -> reader.getSupportFragmentManager().findFragmentById(R.id.topicviewer_fragment) != null);
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // Both starts share one download manager, so a single request shows the second start
        // enqueued nothing.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        again.pause().stop().destroy();

        // On a metered network, declining the download keeps the title readable.
        DevicePart.network(ConnectivityManager.TYPE_MOBILE);
        HomeActivity metered = start().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // As the assertion above shows, "Cancel" is the positive button here, so this click
        // declines the download.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(tableOfContents(metered));

        // A download that completed before the app stopped is unpacked, not asked for or fetched again.
        ShadowDownloadManager.ShadowRequest done = shadowOf(shadowOf(downloads).getRequest(1));
        File zip = new File(done.getDestination().getPath());
        // The content at the request's URI is copied to its destination, leaving the zip where the
        // app expects a finished download.
        try (InputStream in = new URL(done.getUri().toString()).openStream()) {
            Files.copy(in, zip.toPath());
        }
        DownloadEntity entity = AppPrefs.getCurrentDownloadEntity();
        // The saved entity is pointed at request 1 with status 1, the state the next start reads
        // back from the prefs.
        entity.setDownloadId(1L);
        entity.setStatus(1);
        AppPrefs.setCurrentDownloadEntity(entity);
        start();
        // The latest dialog is still the one declined above, so this start showed no new prompt.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        // The wait ends once the zip has been removed and the entity's status has become 5.
        DevicePart.await(() -> !zip.exists() && AppPrefs.getCurrentDownloadEntity().getStatus() == 5);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /**
     * Runs a drawer menu action by its id, idles so the posted start happens, and returns a short
     * description of the activity started.
     */
    private static String select(HomeActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.settings_drawer_layout)).getMenu().performIdentifierAction(item, 0);
        idle();
        return started(home);
    }

    private static String started(HomeActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent.getComponent() != null) {
            String name = intent.getComponent().getClassName();
            return name.substring(name.lastIndexOf('.') + 1);
        }
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " " + (target != null ? target.getType() : intent.getDataString());
    }

    /**
     * Accepts the latest dialog with its positive button and reports what that started, for
     * entries that ask before acting.
     */
    private static String confirm(HomeActivity home) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return started(home);
    }

    @Test
    public void drawerItemsAndCompanionAppsStartTheirScreens() {
        DevicePart.connectTitleService();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        idle();
        // Drops intents started during setup, so each select() reads only the intent its own
        // action started.
        shadowOf(home).clearNextStartedActivities();
        String store = Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=";

        assertEquals("LoginActivity", select(home, R.id.action_signinout));
        ((NavigationView) home.findViewById(R.id.settings_drawer_layout)).getMenu().performIdentifierAction(R.id.action_group_name, 0);
        idle();
        assertEquals("LoginActivity", confirm(home));
        ((NavigationView) home.findViewById(R.id.settings_drawer_layout)).getMenu().performIdentifierAction(R.id.action_backup, 0);
        idle();
        assertEquals("LoginActivity", confirm(home));
        assertEquals(store + home.getPackageName(), select(home, R.id.action_rate_app));
        assertEquals(Intent.ACTION_CHOOSER + " text/plain", select(home, R.id.action_share_app));
        assertEquals("WebViewActivity", select(home, R.id.action_faq));
        assertEquals("AboutActivity", select(home, R.id.action_about));
        assertEquals("ContactSupportActivity", select(home, R.id.action_report_issue));
        assertEquals("ContactSupportActivity", select(home, R.id.action_send_feedback));

        // A companion app that is not installed leads to its store page; an installed one starts.
        home.findViewById(R.id.sml_library).performClick();
        idle();
        // The library app is not registered with the package manager, so after the dialog is
        // confirmed the store page for its package opens.
        assertEquals(store + "com.telbeza.android.ui", confirm(home));
        // Registering an activity with a MAIN/LAUNCHER filter lets the package manager resolve a
        // launch intent for that package, so the app is treated as installed.
        ComponentName buzz = new ComponentName("com.telbeza.buzz", "com.telbeza.buzz.Main");
        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        packages.addActivityIfNotPresent(buzz);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(buzz, launcher);
        home.findViewById(R.id.buzz).performClick();
        idle();
        // started() removes the package prefix, so the companion's activity is reported by its
        // simple name.
        assertEquals("Main", started(home));

        // The title service goes away: the screen reports no service and still closes.
        for (ServiceConnection connection : shadowOf(home.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        assertNull(home.getProduct());
        controller.pause().stop().destroy();
    }
}
