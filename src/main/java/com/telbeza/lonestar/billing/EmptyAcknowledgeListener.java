/*
 * Acknowledgement listener kept as one shared instance. Its response method has an empty body, so
 * acknowledgement results are discarded.
 */
package com.telbeza.lonestar.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

final class EmptyAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public static final EmptyAcknowledgeListener instance;

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    static {
        instance = new EmptyAcknowledgeListener();
    }
}
