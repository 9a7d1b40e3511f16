/*
 * Receives the result of the billing client's connection attempt. On response code 0 (OK) it
 * starts an inventory refresh and reports success; any other code reports failure. Both outcomes
 * go through onPurchaseComplete, so the callback gets setup results on the same channel as
 * purchase results. A disconnect is only logged, and nothing here reconnects.
 */
package com.telbeza.lonestar.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import kotlin.jvm.internal.Intrinsics;

public final class BillingSetupListener implements BillingClientStateListener {
    final BillingManager.BillingCallback callback;

    BillingSetupListener(BillingManager.BillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult == null) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            boolean success = false;
            String message = null;
            if (billingResult.getResponseCode() == 0) {
                Log.i("BillingManager", "Billing Client Connection Successful");
                BillingManager.refreshInventory(BillingManager.instance);
                success = true;
                message = "Setup Successful";
            } else {
                Log.i("BillingManager", "Billing Client Connection Failure");
                message = "Failed to connect to Google Play Services";
            }

            this.callback.onPurchaseComplete(success, message);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i("BillingManager", "Billing Client Disconnected");
    }
}
