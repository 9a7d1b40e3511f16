/*
 * Robolectric test of the voucher splash that BaseActivity shows when a resume counts as the first
 * one. It writes the voucher files under AppStorage's voucher directory: purchase information
 * naming voucher V100 and its issuer, a splash.json with two entries, and a 40 by 60 PNG for sp1
 * only. The first resume must start VoucherSplashActivity with that image and a duration in
 * milliseconds. After a restart with voucher-based purchase set, a "splashDialog" fragment
 * carrying the purchase data must appear and then close itself. BaseActivity.activityStartCount is
 * static, so the test zeroes it before each start it wants counted as first.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.util.AppPrefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** BaseActivity's voucher splash on the first resume, from stored voucher data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoucherSplashTest {

    /**
     * Creates missing parent directories, such as V100, then writes the text as UTF-8, replacing
     * any earlier file.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void storedSplashShowsOnTheFirstResumeOnly() throws Exception {
        File vouchers = new File(AppStorage.getVoucherDir(RuntimeEnvironment.getApplication()));
        write(new File(vouchers, "purchaseInformation.json"),
                "{\"ErrorCode\":0,\"RequestType\":\"2\",\"Data\":{\"VoucherCode\":\"V100\",\"Issuer\":\"City Hospital\"}}");
        write(new File(vouchers, "V100/splash.json"),
                "{\"sp1\":{\"duration\":2,\"splash_1X\":\"sp1.png\"},\"sp2\":{\"duration\":3,\"splash_1X\":\"none.png\"}}");
        // Only sp1's image is written; none.png never exists, which is what leaves sp2 without an
        // image.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", new File(vouchers, "V100/sp1.png"));
        DevicePart.connectTitleService();
        BaseActivity.activityStartCount = 0;

        // A fresh start picks sp1, whose image is stored: the voucher splash screen shows it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VoucherSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(new File(vouchers, "V100/sp1.png").getPath(), splash.getStringExtra("splash_image"));
        // The splash.json duration of 2 seconds arrives as 2000 ms.
        assertEquals(2000L, splash.getLongExtra("splash_duration", 0));
        VoucherSplashActivity shown = Robolectric.buildActivity(VoucherSplashActivity.class, splash).setup().get();
        ImageView image = shown.findViewById(R.id.voucher_splash);
        // A width of 40 shows that the PNG at splash_image was decoded; native graphics mode gives
        // real bitmap decoding.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown.isFinishing());

        // Back in the foreground with a redeemed voucher: sp2 has no image, so the built-in page.
        AppPrefs.setVoucherBasedPurchase(true);
        controller.pause().stop();
        BaseActivity.activityStartCount = 0;
        // Zeroed between stop and restart so this resume again counts as a first start.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = controller.get().getSupportFragmentManager().findFragmentByTag("splashDialog");
        assertTrue(page.getArguments().getString("SplashData").contains("City Hospital"));
        // This duration stays in seconds, the 3 from sp2, unlike the millisecond extra given to
        // the voucher splash activity.
        assertEquals(3, page.getArguments().getInt("web_view_auto_hide_duration"));
        // It closes itself after those seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("splashDialog"));
    }
}
