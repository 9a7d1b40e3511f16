/*
 * Robolectric check, under the mcc999 resource qualifier, that a store purchase saved for the
 * "anonymous" user through the title service is taken up once HomeActivity gets a successful
 * account-link result. It also checks that the refusal leaves PurchaseManager reporting nothing
 * bought. The receipt must be saved before the link result arrives, and the account preferences
 * must be set before that result is delivered.
 */
package com.telbeza.lonestar.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telbeza.lonestar.DevicePart;
import com.telbeza.lonestar.billing.ReceiptVerifyTaskTest;
import com.telbeza.lonestar.purchase.PurchaseManager;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A receipt kept while signed out is uploaded after sign-in; the receipt stand-in refuses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class ReceiptUploadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pendingReceiptIsUploadedAfterSignInAndRefused() throws Exception {
        DevicePart.freshProcess();
        TitleManagerApi api = DevicePart.connectTitleService();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work HomeActivity posted during setup before the receipt is saved.
        shadowOf(Looper.getMainLooper()).idle();
        // As the purchase screen keeps a store receipt for the signed-out user.
        api.savePurchase("anonymous", "{\"productId\": \"com.telbeza.lonestar.ed20\", \"purchaseToken\": \"token-1\"}",
                "com.telbeza.lonestar.ed20");

        home.openAccountLink(false);
        // Peeking leaves the login intent queued, and it is handed back to receiveResult as the
        // request this result answers.
        Intent login = shadowOf(home).peekNextStartedActivity();
        // These are set before the result so that HomeActivity's handling of it sees a linked
        // account with customer id 1002.
        AppPrefs.setAccountLinked(true);
        AppPrefs.setCustomerId("1002");
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("account_link_action", "link"));
        ReceiptVerifyTaskTest.awaitAlert("The receipt for lonestar could not be verified.");
        assertFalse(PurchaseManager.getInstance(context).isPurchased());
    }
}
