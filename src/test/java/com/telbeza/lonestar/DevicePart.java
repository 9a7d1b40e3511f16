package com.telbeza.lonestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.remote.ConnectionListener;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.TitleManagerConnection;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.ZipUtils;
import com.telbeza.lonestar.repository.service.TitleManagerService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Assert;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test-side device part: does what Android does for the app's services and downloads. Started
 * services and enqueued jobs are created and handed their intent; DownloadManager requests are
 * completed by fetching their URI. The shadows below are given to every test by robolectric.properties.
 */
public final class DevicePart {

    private static final List<Object[]> work = new ArrayList<>();

    private DevicePart() {
    }

    /** Keeps each enqueued work item, which Robolectric's job scheduler drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(new Object[] {job.getService(), item.getIntent()});
            }
            return super.enqueue(job, item);
        }
    }

    /**
     * The device numbers downloads from 1 and reports a new one as pending, as Android does
     * (Robolectric numbers from 0, with no status); its download cursors also answer sizes through
     * getInt, as Android's do.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            if (id == 0) {
                remove(0);
                id = super.enqueue(request);
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    int value = super.getInt(column);
                    return value != 0 ? value : (int) getLong(column);
                }
            };
        }
    }

    /** Runs the started services and the enqueued jobs, and the work they start in turn. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            Intent started = shadowOf(app).getNextStartedService();
            Object[] job;
            synchronized (work) {
                job = started == null && !work.isEmpty() ? work.remove(0) : null;
            }
            if (started != null && IntentService.class.isAssignableFrom(Class.forName(started.getComponent().getClassName()))) {
                run(started.getComponent(), "onHandleIntent", started);
            } else if (started != null) {
                continue; // A bound service, which the device binds as the app asks.
            } else if (job != null) {
                run((ComponentName) job[0], "onHandleWork", (Intent) job[1]);
            } else {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void run(ComponentName component, String handler, Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        Method method = type.getDeclaredMethod(handler, Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        service.onDestroy();
    }

    /** Creates the app's title service and hands its binder to whoever binds it, as the device would. */
    public static Application registerTitleService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setComponent(new ComponentName(app, TitleManagerService.class));
        Service service = Robolectric.buildService(TitleManagerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return app;
    }

    /** Binds the app's title service as the device would, and connects to it as the app does. */
    public static TitleManagerApi connectTitleService() {
        Application app = registerTitleService();
        TitleManagerConnection connection = new TitleManagerConnection(app);
        connection.connect(new ConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return connection.getManager();
    }

    /** Fetches the sample title's zip from the stand-in and unpacks it where the download puts it; returns its folder. */
    public static File unpackSampleTitle(String edition) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File zip = new File(context.getCacheDir(), edition + ".zip");
        try (InputStream in = new URL("http://download.content.example/download/ota/" + context.getString(R.string.product_key_name)
                + "/" + context.getString(R.string.productUUID) + "/" + edition + ".zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String root = AppStorage.getRootDirPath(context, "anonymous", false);
        ZipUtils.extract(context, zip.getPath(), root);
        return new File(root, edition);
    }

    /** Completes every pending DownloadManager request by fetching its URI into its destination. */
    public static void completeDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 1; downloads.getRequest(id) != null; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File target = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setTotalSize(target.length());
            request.setBytesSoFar(target.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    /** Puts the device on a connected network of the given type (ConnectivityManager.TYPE_WIFI, ...). */
    public static void network(int type) {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Waits up to 10 s for the app's background work, running the main looper, as the user would; then asserts it is done. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Assert.assertTrue(done.call());
    }

    /** The device's print service: keeps the name of each print job that the app hands over. */
    @Implements(PrintManager.class)
    public static class Printing {
        public static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }

    /**
     * Starts the app's process afresh: Robolectric gives each test a new application but keeps the
     * app's singletons, which would still hold the previous test's context and resources.
     */
    public static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {com.telbeza.lonestar.account.AccountManager.class,
                com.telbeza.lonestar.purchase.PurchaseManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        java.lang.reflect.Field mixpanel = com.telbeza.lonestar.analytics.AnalyticsTracker.class.getDeclaredField("mixpanel");
        mixpanel.setAccessible(true);
        mixpanel.set(null, null);
        synchronized (work) {
            work.clear(); // jobs an earlier test enqueued and never ran
        }
    }
}
