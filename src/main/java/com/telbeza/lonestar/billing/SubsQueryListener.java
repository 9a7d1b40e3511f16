package com.telbeza.lonestar.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import e.n.g;

import java.util.List;

final class SubsQueryListener implements SkuDetailsResponseListener {
    public static final SubsQueryListener instance = new SubsQueryListener();

    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        e.s.b.d_2.a(billingResult, "billingResult");
        BillingManager.BillingCallback callback;
        boolean success;
        BillingModel model;
        String message;
        String type;
        if (billingResult.getResponseCode() == 0) {
            BillingModel currentModel = BillingManager.getBillingModel(BillingManager.instance);
            if (currentModel != null) {
                currentModel.getSkuDetails().addAll(skuDetailsList != null?skuDetailsList:g.a());
                callback = BillingManager.getQueryListener(BillingManager.instance);
                if (callback != null) {
                    success = true;
                    model = BillingManager.getBillingModel(BillingManager.instance);
                    if (model != null) {
                        message = "Success";
                        type = "subs";
                        callback.onInventoryLoaded(success, model, message, type);
                    } else {
                        e.s.b.d_2.a();
                        throw null;
                    }
                } else {
                    e.s.b.d_2.a();
                    throw null;
                }
            } else {
                e.s.b.d_2.a();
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
                    e.s.b.d_2.a();
                    throw null;
                }
            } else {
                e.s.b.d_2.a();
                throw null;
            }
        }

    }
}
