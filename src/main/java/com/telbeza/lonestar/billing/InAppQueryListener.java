/*
 * Handles SKU detail results for in-app products, the first of the two detail queries that
 * queryInventory launches. On success it clears and refills the shared model's skuDetails, then
 * calls onInventoryLoaded with type "inapp". On failure it reports with an empty type and leaves
 * skuDetails unchanged. Only this listener clears the list, so SubsQueryListener's entries are
 * added on top. A null model or callback throws a NullPointerException, so
 * BillingManager.initialize must have run first.
 */
package com.telbeza.lonestar.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import kotlin.collections.CollectionsKt;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

final class InAppQueryListener implements SkuDetailsResponseListener {
    public static final InAppQueryListener instance = new InAppQueryListener();

    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Intrinsics.checkExpressionValueIsNotNull(billingResult, "billingResult");
        BillingManager.BillingCallback callback;
        boolean success;
        BillingModel model;
        String message;
        String type;
        if (billingResult.getResponseCode() == 0) {
            BillingModel currentModel = BillingManager.getBillingModel(BillingManager.instance);
            if (currentModel != null) {
                // Clearing drops details from an earlier refresh, so repeated refreshes don't
                // stack duplicate entries.
                currentModel.getSkuDetails().clear();
            } else {
                Intrinsics.throwNpe();
                throw null;
            }

            currentModel = BillingManager.getBillingModel(BillingManager.instance);
            if (currentModel == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            // A null list on success counts as empty, which leaves skuDetails empty after the
            // clear.
            currentModel.getSkuDetails().addAll(skuDetailsList != null?skuDetailsList:CollectionsKt.emptyList());
            callback = BillingManager.getQueryListener(BillingManager.instance);
            if (callback != null) {
                success = true;
                model = BillingManager.getBillingModel(BillingManager.instance);
                if (model != null) {
                    message = "Success";
                    type = "inapp";
                    // This is called only after skuDetails is refilled, so the model passed here
                    // already holds the new details.
                    callback.onInventoryLoaded(success, model, message, type);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } else {
            callback = BillingManager.getQueryListener(BillingManager.instance);
            if (callback != null) {
                success = false;
                model = BillingManager.getBillingModel(BillingManager.instance);
                if (model != null) {
                    message = "Cannot connect to Google Play Services";
                    type = "";
                    callback.onInventoryLoaded(success, model, message, type);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }

    }
}
