/*
 * Robolectric tests that open the purchase screen with or without its carousel and check the
 * dialogs, links and results it produces. Before each test, a small poster PNG is written where
 * the screen reads the sample's logo, the process state is reset, and the title service is
 * connected. The billing setup finds no store, so every open shows the payment-setup alert, and
 * each test reads it first. open() and settle() run the main looper in short rounds until
 * background answers have posted back. latestDialogMessage() asserts that a dialog is showing,
 * reads its message and dismisses it, so the next read needs a new dialog.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.purchase.PurchaseManager;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.repository.models.Product;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The purchase screen as its callers open it, with the title service bound and the real billing library. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /**
     * The Robolectric application; the helpers and the logo path are all resolved against it.
     */
    private static final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void unpackedSampleLogoAndTitleService() throws Exception {
        // The logo goes under the root directory for the "anonymous" user, inside the sample
        // edition's logo folder.
        File logo = new File(AppStorage.getRootDirPath(context, "anonymous", false), "lonestar.sample/logo/PosterImage.png");
        // The folders may not exist in a fresh test environment, so they are created before the
        // file is opened for writing.
        logo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // A blank 30x45 bitmap is enough to decode into a BitmapDrawable. PNG is lossless, so
            // the quality argument has no effect.
            Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The process state is reset before the service is connected, so the connection is made on
        // the reset state.
        DevicePart.freshProcess();
        DevicePart.connectTitleService();
    }

    /** Opens the screen as its callers do, and lets billing and the title service answer. */
    public static PurchaseActivity open(boolean carousel) {
        // false gives the single-title layout with the sample link and price, true gives the
        // product carousel.
        Intent intent = new Intent(context, PurchaseActivity.class).putExtra("show_carousel", carousel);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the main looper run until the background work it waits for has posted back. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the first ClickableSpan in the text directly, since a click on the TextView alone does
     * not reach a span. The text must be Spanned and hold at least one span, or the cast or the
     * array index fails.
     */
    public static void clickLink(TextView view) {
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getLatestDialog returns the most recent dialog even after it is dismissed. Dismissing here
     * makes a later call fail its isShowing check unless a new dialog has appeared.
     */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void lockedTopicScreenShowsLogoPriceAndSampleLinkAndBuyingFailsWithoutAStore() {
        PurchaseActivity activity = open(false);
        // Billing 4.0.0 finds no store here: its setup reports the payment-setup alert.
        assertEquals(context.getString(R.string.dialog_msg_payment_setup), latestDialogMessage());

        // The sample's poster from the title service (the layout has no image of its own).
        assertTrue(((ImageView) activity.findViewById(R.id.img_title_logo)).getDrawable() instanceof BitmapDrawable);
        TextView sampleLink = activity.findViewById(R.id.txt_purchase_restore_msg_one);
        assertEquals(context.getString(R.string.link_sample_topic), sampleLink.getText().toString());
        // The price line ends with the title's price of $49.99.
        assertTrue(((TextView) activity.findViewById(R.id.txt_purchase_restore_msg_two)).getText().toString().endsWith("$49.99"));

        activity.findViewById(R.id.btn_purchase_now).performClick();
        settle();
        // A purchase attempt without a store shows the same payment-setup alert again and leaves
        // nothing purchased.
        assertEquals(context.getString(R.string.dialog_msg_payment_setup), latestDialogMessage());
        assertFalse(PurchaseManager.getInstance(context).isPurchased());
        assertFalse(activity.isFinishing());

        clickLink(sampleLink);
        assertTrue(activity.isFinishing());
        // The sample link finishes the screen with result code 2 and the view_sample_topics flag,
        // which the reader uses to show its table of contents.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("view_sample_topics", false));
    }

    @Test
    public void restoreOfflineThenWithNoOwnedPurchase() {
        PurchaseActivity activity = open(false);
        latestDialogMessage();
        TextView restore = activity.findViewById(R.id.txt_restore);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline check.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, a restore attempt stops at the connection message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickLink(restore);
        assertEquals("Please check your internet connection", latestDialogMessage());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        clickLink(restore);
        // Online but with nothing owned, the restore reports failure, and the buy button stays
        // clickable.
        assertEquals(context.getString(R.string.restore_unsuccess_msg), latestDialogMessage());
        assertTrue(activity.findViewById(R.id.btn_purchase_now).isClickable());
    }

    @Test
    public void carouselListsSearchesAndOpensProductDetail() {
        PurchaseActivity activity = open(true);
        latestDialogMessage();
        // In carousel mode the sample-link text is left empty.
        assertTrue(((TextView) activity.findViewById(R.id.txt_purchase_restore_msg_one)).getText().toString().isEmpty());
        RecyclerView carousel = activity.findViewById(R.id.carousel_recycler_view);
        assertEquals(2, carousel.getAdapter().getItemCount());

        activity.findViewById(R.id.btn_filter).performClick();
        SearchView search = activity.findViewById(R.id.carousel_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // While the search field is open, the buy button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_purchase_now).getVisibility());
        search.setQuery("ranges", false);
        settle();
        // The query "ranges" leaves one of the two products; clearing it brings both back.
        assertEquals(1, carousel.getAdapter().getItemCount());
        search.setQuery("", false);
        settle();
        assertEquals(2, carousel.getAdapter().getItemCount());

        // Tapping the second carousel row starts the detail screen for that product.
        carousel.getLayoutManager().findViewByPosition(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity product = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
        assertEquals("Lab Values Handbook", ((TextView) product.findViewById(R.id.txt_product_name)).getText().toString());
        assertEquals("$19.99", ((TextView) product.findViewById(R.id.txt_product_price)).getText().toString());
        product.findViewById(R.id.btn_download).performClick();
        Intent store = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The detail screen's download button opens the store page for the product's package.
        assertEquals("https://play.google.com/store/apps/details?id=com.telbeza.labvalues", store.getDataString());

        // Catalog text with '%' and '#' shows as written.
        Product lab = new Gson().fromJson("{\"productName\":\"Lab Values Handbook\",\"fullDescription\":\"HbA1c under 5.7% (see #ranges)\"}", Product.class);
        product = Robolectric.buildActivity(ProductDetailActivity.class, new Intent(context, ProductDetailActivity.class)
                .putExtra("catalog_sorted_product", lab)).setup().get();
        // The expected text ends at </body>, so the description must appear whole as the last
        // content of the page body.
        assertTrue(WebViewerTest.shownHtml(product.findViewById(R.id.descriptionView)).contains("HbA1c under 5.7% (see #ranges)</body>"));
    }
}
