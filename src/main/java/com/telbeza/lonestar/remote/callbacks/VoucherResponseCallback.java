/*
 * Passes the availability answer broadcast under ACTION on to onResponse as the raw JSON text
 * found under EXTRA_RESPONSE.
 */
package com.telbeza.lonestar.remote.callbacks;

import android.content.Context;
import android.content.Intent;

import com.telbeza.lonestar.receivers.BaseReceiver;

/**
 * Hands on the JSON answer of SNOrVoucherAvailabilityService.
 */
public abstract class VoucherResponseCallback extends BaseReceiver {

    public static final String ACTION = "com.telbeza.lonestar.VOUCHER_RESPONSE";
    public static final String EXTRA_RESPONSE = "response";

    public VoucherResponseCallback() {
        super(ACTION);
    }

    public abstract void onResponse(String json);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null if the broadcast has no such extra; the availability service sets it on every
        // broadcast it sends.
        onResponse(intent.getStringExtra(EXTRA_RESPONSE));
    }
}
