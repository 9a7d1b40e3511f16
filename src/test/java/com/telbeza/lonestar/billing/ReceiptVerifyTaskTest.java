package com.telbeza.lonestar.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.activities.PurchaseActivity;
import com.telbeza.lonestar.activities.PurchaseActivityTest;
import com.telbeza.lonestar.purchase.PurchaseManager;
import com.telbeza.lonestar.util.AppPrefs;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A purchase that the store reports (set by the test through the billing callbacks) is verified
 * with the receipt stand-in, which refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptVerifyTaskTest {

    private static final String REFUSED = "The receipt for this purchase could not be verified.";
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Waits (up to 20 s) for an alert with this message, as the receipt answer arrives, and closes it. */
    public static void awaitAlert(String text) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && message != null && message.getText().toString().equals(text)) {
                    dialog.dismiss();
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no alert: " + text);
    }

    @Test
    public void ownedAndNewPurchasesArePostedAndRefused() throws Exception {
        DevicePart.freshProcess();
        DevicePart.connectTitleService();
        PurchaseActivity activity = PurchaseActivityTest.open(false);
        PurchaseActivityTest.latestDialogMessage();
        Purchase owned = new Purchase("{\"orderId\": \"GPA.1\", \"packageName\": \"" + context.getPackageName()
                + "\", \"productId\": \"com.telbeza.lonestar.ed20\", \"purchaseTime\": 1, \"purchaseState\": 0,"
                + " \"purchaseToken\": \"token-1\", \"acknowledged\": false}", "signature");
        // What a store would report: the owned purchase, and the product's details and price.
        BillingManager.getBillingModel(BillingManager.instance).getPurchases().add(owned);
        InAppQueryListener.instance.onSkuDetailsResponse(OK, Collections.singletonList(new SkuDetails(
                "{\"productId\": \"com.telbeza.lonestar.ed20\", \"type\": \"inapp\", \"price\": \"$39.99\","
                + " \"price_amount_micros\": 39990000, \"price_currency_code\": \"USD\", \"title\": \"Lonestar\"}")));
        TextView price = activity.findViewById(R.id.txt_purchase_restore_msg_two);
        assertTrue(price.getText().toString().endsWith("$39.99"));

        // Restore verifies the owned receipt; after the refusal the buy button works again.
        PurchaseActivityTest.clickLink(activity.findViewById(R.id.txt_restore));
        awaitAlert(REFUSED);
        assertTrue(activity.findViewById(R.id.btn_purchase_now).isClickable());
        assertFalse(AppPrefs.getRestoreSuccessStatus());

        // The store's purchase update after a buy is verified the same way.
        PurchaseUpdateListener update = new PurchaseUpdateListener(BillingManager.getQueryListener(BillingManager.instance));
        update.onPurchasesUpdated(OK, Collections.singletonList(owned));
        awaitAlert(REFUSED);
        assertFalse(activity.isFinishing());
        assertFalse(PurchaseManager.getInstance(context).isPurchased());

        // An update that holds no purchase of the product has no receipt to post.
        update.onPurchasesUpdated(OK, Collections.emptyList());
        PurchaseActivityTest.settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof ProgressDialog && latest.isShowing());
        assertFalse(activity.isFinishing());
    }
}
