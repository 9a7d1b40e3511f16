/*
 * Runs the title download end to end against the content host reached through the title service.
 * The manifest is fetched, and the zip is fetched through Android's DownloadManager as
 * Robolectric's shadow reports it, then unpacked. A broadcast receiver turns each status callback
 * into a string in events. The tests check the order of those strings and the status saved in
 * AppPrefs's current download entity. They also check that a short zip is rejected, and that a
 * failed or unlisted download is cancelled once per check.
 */
package com.telbeza.lonestar.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.models.DownloadEntity;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.repository.models.Title;
import com.telbeza.lonestar.util.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The title download as BaseActivity runs it, against the stand-in content host (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class SkyscapeDownloadManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String key = context.getString(R.string.product_key_name);
    /**
     * Filled on the main thread as broadcasts are delivered; it is cleared before the second run
     * so only that run's callbacks are compared.
     */
    private final List<String> events = new ArrayList<>();

    private final DownloadStatusReceiver receiver = new DownloadStatusReceiver() {
        public void onDownloadProgress(int percent) { events.add("progress " + percent); }
        public void onManifestDownloaded(boolean status) { events.add("manifest " + status); }
        public void onDownloadComplete() { events.add("downloaded"); }
        public void onDownloadPaused() { events.add("paused"); }
        public void onDownloadResumed() { events.add("resumed"); }
        public void onExtractionComplete() { events.add("extracted"); }
        public void onExtractionStarted() { events.add("extracting"); }
        public void onDownloadCancelled() { events.add("cancelled"); }
    };

    @Test
    public void sampleTitleIsDownloadedUnpackedAndListed() throws Exception {
        TitleManagerApi api = DevicePart.connectTitleService();
        Title title = api.getTitle(key);
        IntentFilter filter = new IntentFilter();
        // Each suffix becomes a full action under the app's action prefix. The receiver hears only
        // these, so a status left off this list never reaches events.
        for (String action : new String[] {"DOWNLOADED", "TITLEMANIFEST_DOWNLOAD", "PAUSED", "RESUMED",
                "CANCELLED", "DOWNLOAD_PROGRESS", "ZIP_PROGRESS"}) {
            filter.addAction("com.telbeza.lonestar.action." + action);
        }
        context.registerReceiver(receiver, filter);

        // As on a device, the new download's id is not 0: an earlier, finished download holds it.
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long oldId = manager.enqueue(new DownloadManager.Request(Uri.parse("http://download.content.example/old.zip")));
        shadowOf(shadowOf(manager).getRequest(oldId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        AppPrefs.setCurrentDownloadEntity(new DownloadEntity(0L, title, 4));
        SkyscapeDownloadManager downloader = new SkyscapeDownloadManager();
        downloader.downloadTitle();
        // Each pass finishes pending downloads, runs the main looper so queued broadcasts arrive,
        // and sleeps 50 ms for background work. It stops after 200 passes (about 10 s), or earlier
        // once extraction is reported.
        for (int i = 0; i < 200 && !events.contains("extracted"); i++) {
            DevicePart.completeDownloads();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(events.toString(), events.contains("manifest true"));
        assertTrue(events.toString(), events.contains("progress 100"));
        // The download must be reported before extraction starts, and the extraction start before
        // its end.
        assertTrue(events.toString(), events.indexOf("downloaded") < events.indexOf("extracting"));
        assertTrue(events.toString(), events.indexOf("extracting") < events.indexOf("extracted"));
        assertEquals(5, AppPrefs.getCurrentDownloadEntity().getStatus());

        // Started again, as BaseActivity does on the next launch: the unchanged edition is kept.
        events.clear();
        downloader.downloadTitle();
        // Waits at most 40 passes (about 2 s) for a progress report that an unchanged edition
        // should not produce. Running out is the expected path, after which only the manifest
        // result may be recorded.
        for (int i = 0; i < 40 && !events.contains("progress 0"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("manifest true"), events);

        downloader.install(true);
        assertTrue(AppPrefs.isIndicesAvailable());
        // Lists the sample's children through the title service, under the product key joined by a
        // dot to the sample name.
        assertFalse(api.listChildren("anonymous", key + "." + title.getSample(), false).isEmpty());
    }

    @Test
    public void incompleteZipIsRejected() throws Exception {
        TitleManagerApi api = DevicePart.connectTitleService();
        Title title = api.getTitle(key);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://download.content.example/x.zip")));
        // The shadow request reports a 64 KiB total while the file written below holds 8 KiB, so
        // the zip on disk is shorter than the download says.
        shadowOf(shadowOf(manager).getRequest(id)).setTotalSize(64 * 1024);
        AppPrefs.setCurrentDownloadEntity(new DownloadEntity(id, title, 4));
        try (FileOutputStream out = new FileOutputStream(
                new File(context.getExternalFilesDir(null), key + "." + title.getSample() + ".zip"))) {
            out.write(new byte[8 * 1024]);
        }

        assertFalse(new SkyscapeDownloadManager().verifyZipFile());
        assertEquals(2, AppPrefs.getCurrentDownloadEntity().getStatus());
    }

    @Test
    public void failedOrRemovedDownloadIsCancelledOnce() throws Exception {
        Title title = DevicePart.connectTitleService().getTitle(key);
        // Only the cancellation action is registered here, so events can hold nothing but
        // cancellations.
        context.registerReceiver(receiver, new IntentFilter("com.telbeza.lonestar.action.CANCELLED"));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://download.content.example/x.zip")));
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        // id + 1 was never enqueued, so the download manager has no row for it.
        for (long download : new long[] {id, id + 1}) { // failed, then one the download manager no longer lists
            AppPrefs.setCurrentDownloadEntity(new DownloadEntity(download, title, 4));
            new SkyscapeDownloadManager().setupProgress();
            // Each check gets 20 passes (about 1 s) to deliver its broadcast. The final list must
            // show exactly one cancellation per id.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        assertEquals(Arrays.asList("cancelled", "cancelled"), events);
    }
}
