/*
 * Relays the progress of one receipt verification to the BillingManager callback and, on success,
 * acknowledges the purchase with the billing client. onVerifyStart reports the check as in
 * progress with verified false. onVerifyResult reports the outcome, then sends an acknowledgement
 * for a verified, purchased, unacknowledged purchase, and the response to it is ignored. A null
 * callback or model from BillingManager throws a NullPointerException.
 */
package com.telbeza.lonestar.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import kotlin.jvm.internal.Intrinsics;

public final class ReceiptVerifyListener implements ReceiptVerifyTask.VerifyListener {
    final Purchase purchase;
    ReceiptVerifyListener(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    public void onVerifyStart() {
        BillingManager.BillingCallback callback = BillingManager.getQueryListener(BillingManager.instance);
        if (callback != null) {
            boolean inProgress = true;
            boolean verified = false;
            // The message is empty while in progress; only onVerifyResult passes a real message.
            String message = "";
            BillingModel model = BillingManager.getBillingModel(BillingManager.instance);
            if (model != null) {
                callback.onReceiptVerified(inProgress, verified, message, model);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    @Override
    public void onVerifyResult(boolean result, String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        BillingManager.BillingCallback callback = BillingManager.getQueryListener(BillingManager.instance);
        if (callback != null) {
            boolean inProgress = false;
            BillingModel model = BillingManager.getBillingModel(BillingManager.instance);
            if (model != null) {
                // The callback gets the result before acknowledgement is attempted, and whether
                // acknowledgement succeeds is never reported back to it.
                callback.onReceiptVerified(inProgress, result, message, model);
                Purchase purchaseItem = this.purchase;
                // Acknowledge a verified purchase (state 1) that is not yet acknowledged
                if (purchaseItem != null && purchaseItem.getPurchaseState() == 1 && result && !purchaseItem.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder();
                    acknowledgeParams.setPurchaseToken(purchaseItem.getPurchaseToken());
                    AcknowledgePurchaseParams params = acknowledgeParams.build();
                    // With a null client, acknowledgement is skipped and nothing here tries it
                    // again.
                    BillingClient client = BillingManager.getBillingClient(BillingManager.instance);
                    if (client != null) {
                        client.acknowledgePurchase(params, EmptyAcknowledgeListener.instance);
                    }
                }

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
