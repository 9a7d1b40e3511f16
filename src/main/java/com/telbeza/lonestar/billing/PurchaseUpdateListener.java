/*
 * Receives purchase updates from the billing client after launchPurchaseFlow. On response code 0
 * it finds the purchase for the product id stored in the model, passes it to receipt verification,
 * refreshes inventory and reports success. Any other code reports failure, and no verification
 * runs.
 */
package com.telbeza.lonestar.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import kotlin.collections.CollectionsKt;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 Callback tunnel for all purchasing updates related to the internal Play Store API
 */
final class PurchaseUpdateListener implements PurchasesUpdatedListener {
    final BillingManager.BillingCallback callback;

    PurchaseUpdateListener(BillingManager.BillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        Intrinsics.checkExpressionValueIsNotNull(billingResult, "billingResult");
        if (billingResult.getResponseCode() == 0) {
            Log.i("BillingManager", "Purchase Successful");
            BillingManager manager = BillingManager.instance;
            PurchaseUtils.PurchaseLookup lookup = PurchaseUtils.lookup;
            BillingModel model = BillingManager.getBillingModel(BillingManager.instance);
            if (model == null) {
                Intrinsics.throwNpe();
                throw null;
            } else {
                String productId = model.getProductId();
                // A null productId or null list is replaced so that findPurchase's non-null checks
                // pass. If no purchase lists the product id, the result is null and verifyReceipt
                // returns without verifying.
                Purchase matchingPurchase = lookup.findPurchase(((productId != null) ? productId : ""), (purchaseList != null) ? purchaseList : CollectionsKt.emptyList());
                BillingManager.verifyPurchase(manager, matchingPurchase);
                BillingManager.refreshInventory(BillingManager.instance);
                // Success is reported whether or not a matching purchase was found for
                // verification.
                callback.onPurchaseComplete(true, "Purchase Successful");
            }
        } else {
            Log.i("BillingManager", "Purchase Failure");
            callback.onPurchaseComplete(false, "Failed to connect to Google Play Services");
        }
    }
}
