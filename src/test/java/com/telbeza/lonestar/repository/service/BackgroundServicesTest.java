/*
 * Starts the app's background jobs through TitleManagerConnection, BackupStarter or plain service
 * intents. It runs them with DevicePart.runServices, then drains the main looper so their
 * broadcasts reach the callbacks each test registers. Each callback appends a string to received.
 * The tests check that list together with files written under AppStorage folders, the current
 * user, toasts and AppPrefs flags.
 */
package com.telbeza.lonestar.repository.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.backup.BackupStarter;
import com.telbeza.lonestar.receivers.BackupReceiver;
import com.telbeza.lonestar.receivers.RestoreReceiver;
import com.telbeza.lonestar.remote.CurrentUserHolder;
import com.telbeza.lonestar.remote.TitleManagerConnection;
import com.telbeza.lonestar.remote.callbacks.AccountChangeCallback;
import com.telbeza.lonestar.remote.callbacks.TimestampCallback;
import com.telbeza.lonestar.remote.callbacks.VoucherResponseCallback;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.service.CheckBackupService;
import com.telbeza.lonestar.service.RestoreService;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The background services against the stand-in server (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Services run first and the main looper is drained after, because the registered callbacks
     * are delivered on the main thread.
     */
    private void runServices() throws Exception {
        DevicePart.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userInfoFetchStoresProfileAndSignalsAccountChange() throws Exception {
        new AccountChangeCallback() {
            @Override
            public void onAccountChanged() {
                received.add("changed");
            }
        }.register(context);
        TitleManagerConnection.startUserInfoFetch(context, "1001", "jane.doe@mail.example", "anonymous");
        runServices();
        assertEquals(Arrays.asList("changed"), received);
        // Besides the broadcast, the fetch writes modules.json into the user data folder and
        // stores the profile that CurrentUserHolder reads back.
        assertTrue(new File(AppStorage.getUserDataDir(context), "modules.json").exists());
        assertEquals("Jane", CurrentUserHolder.getCurrentUser(context).getFirstName());

        // One service runs the next jobs in turn, as JobIntentService does: a profile with an empty
        // field, then a customer the profile host doesn't know.
        UserInfoFetcherService service = Robolectric.buildService(UserInfoFetcherService.class).create().get();
        service.onHandleWork(new Intent().putExtra("user_id", "1004").putExtra("user_name", "lee.park@mail.example"));
        service.onHandleWork(new Intent().putExtra("user_id", "1009").putExtra("user_name", "nobody@mail.example"));
        shadowOf(Looper.getMainLooper()).idle();
        // The list grows by one, not two, and the stored user stays the profile from the first job
        // with its speciality null. So the job for the unknown customer neither signals nor
        // replaces the stored profile.
        assertEquals(Arrays.asList("changed", "changed"), received);
        assertEquals("Lee", CurrentUserHolder.getCurrentUser(context).getFirstName());
        assertNull(CurrentUserHolder.getCurrentUser(context).getSpeciality());
    }

    @Test
    public void newerCatalogIsStoredAndItsImagesFetched() throws Exception {
        new TimestampCallback() {
            @Override
            public void onTimestampRequested() {
                received.add("catalog");
            }
        }.register(context);
        // A timestamp of "0" is older than any catalog, so the service stores the catalog and
        // signals once.
        TitleManagerConnection.startContentsUpdate(context, "0");
        runServices();
        assertEquals(Arrays.asList("catalog"), received);
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(
                CatalogContentsUpdateService.getCatalogFile(context).toPath())));
        String image = catalog.getJSONArray("products").getJSONObject(0).getString("imagePath");

        TitleManagerConnection.startImagesUpdate(context);
        runServices();
        // The imagePath from the stored catalog names the file under Lonestar_catalog_images in
        // the base folder; a nonzero length shows its bytes were written.
        assertTrue(new File(AppStorage.getBaseDirPath(context), "Lonestar_catalog_images/" + image).length() > 0);

        // A timestamp later than the served catalog means nothing newer is found, so no second
        // callback is added.
        TitleManagerConnection.startContentsUpdate(context, "99991231235959");
        runServices();
        assertEquals(1, received.size());
    }

    @Test
    public void licenceServerRefusesVoucher() throws Exception {
        new VoucherResponseCallback() {
            @Override
            public void onResponse(String json) {
                received.add(json);
            }
        }.register(context);
        TitleManagerConnection.checkSnOrVoucherAvailability(context, "key", "anonymous", "", "1.0", "app",
                new ArrayList<String>(), "FREE-2026", "phone", "model", "vendor");
        runServices();
        assertEquals(1, received.size());
        // The server's answer arrives as JSON; a nonzero ErrorCode marks the refusal, and the
        // voucher purchase flag must stay off.
        assertTrue(new JSONObject(received.get(0)).getInt("ErrorCode") != 0);
        assertFalse(AppPrefs.getVoucherBasedPurchase());
    }

    @Test
    public void voucherSplashImagesAreUnpacked() throws Exception {
        // The sample title's path on the content host, built from the product UUID and key; the
        // manifest and zip suffixes are appended to it below.
        String url = "http://download.content.example/download/ota/lonestar/"
                + context.getString(R.string.productUUID) + "/" + context.getString(R.string.product_key_name) + ".sample";
        // The zip fails: its manifest is not kept, so the next event updates again, here from a server
        // that streams its answers with no content length.
        TitleManagerConnection.startVoucherSplashUpdate(context, "V1", url + ".manifest", url + ".missing.zip");
        runServices();
        // A local HTTP server on a free loopback port. It fetches each requested path from the
        // content host and answers with length 0, which makes the JDK server send a chunked body
        // with no Content-Length.
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            byte[] body = new URL("http://download.content.example" + exchange.getRequestURI()).openStream().readAllBytes();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        relay.start();
        // Same path with the host swapped for the relay's address, so both downloads go through
        // the relay.
        String chunked = url.replace("download.content.example", "127.0.0.1:" + relay.getAddress().getPort());
        TitleManagerConnection.startVoucherSplashUpdate(context, "V1", chunked + ".manifest", chunked + ".zip");
        runServices();
        relay.stop(0);
        File dir = new File(AppStorage.getVoucherDir(context));
        // The manifest is kept only after this second update succeeds, and the zip is unpacked
        // into a folder named after the product key plus .sample.
        assertEquals("1", new String(Files.readAllBytes(new File(dir, "V1.manifest").toPath())));
        assertTrue(new File(dir, context.getString(R.string.product_key_name) + ".sample").isDirectory());

        // A page where the manifest's number should be stops neither this update nor the next check.
        String page = url.substring(0, url.lastIndexOf('/')) + "/catalog.json";
        // Both calls point the manifest at catalog.json, so no number can be read from it. The
        // repeated call checks that the first update does not block the next one.
        TitleManagerConnection.startVoucherSplashUpdate(context, "V2", page, url + ".zip");
        TitleManagerConnection.startVoucherSplashUpdate(context, "V2", page, url + ".zip");
        runServices();
        assertTrue(new File(dir, "V2.manifest").exists());
    }

    @Test
    public void backupIsPostedThenFoundAndRestored() throws Exception {
        File notes = new File(context.getFilesDir(), "Notes/latest_common.json");
        notes.getParentFile().mkdirs();
        // Seeds a notes file with one sub-topic, so the backup has content to post and the restore
        // has something to recreate.
        Files.write(notes.toPath(), "{\"subTopics\":[{\"subTopicName\":\"a\"}]}".getBytes());
        new BackupReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add("available " + intent.getBooleanExtra("is_backup_available", false));
            }
        }.register(context);
        new RestoreReceiver() {
            @Override
            protected void onRestoreResult(Intent intent) {
                received.add("restored " + intent.getBooleanExtra("is_restore_success", false));
            }
        }.register(context);

        new BackupStarter(context, "1002").start();
        runServices();
        assertEquals(context.getString(R.string.backup_success_msg), ShadowToast.getTextOfLatestToast());
        // With the notes deleted, the file read later can only have come from the restore.
        notes.delete();
        // Both services are started before a single run: the check first, then the restore, and
        // the receivers must hear them in that order.
        context.startService(new Intent(context, CheckBackupService.class).putExtra("user_id", "1002"));
        context.startService(new Intent(context, RestoreService.class).putExtra("user_id", "1002"));
        runServices();
        assertEquals(Arrays.asList("available true", "restored true"), received);
        JSONObject restored = new JSONObject(new String(Files.readAllBytes(notes.toPath())));
        // The restored file carries the customer id along with the backed-up sub-topic.
        assertEquals("1002", restored.getString("customer_id"));
        assertEquals("a", restored.getJSONArray("subTopics").getJSONObject(0).getString("subTopicName"));
    }

    @Test
    public void restoreWithoutBackupOnlyTellsTheUser() throws Exception {
        new RestoreReceiver() {
            @Override
            protected void onRestoreResult(Intent intent) {
                received.add("restore");
            }
        }.register(context);
        context.startService(new Intent(context, RestoreService.class).putExtra("user_id", "1003"));
        runServices();
        // This customer has no backup, so the restore receiver is never called and only the
        // failure toast is shown, with no notes file written.
        assertTrue(received.isEmpty());
        assertEquals(context.getString(R.string.backup_failure_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getFilesDir(), "Notes/latest_common.json").exists());
    }
}
