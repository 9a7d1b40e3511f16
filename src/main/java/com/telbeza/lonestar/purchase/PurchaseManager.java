package com.telbeza.lonestar.purchase;

import android.content.Context;

import com.telbeza.lonestar.account.AccountManager;

/**
 * Whether the full edition is owned. This is the account's own check (a stored receipt, a serial
 * number or a voucher), asked through the account.
 */
public class PurchaseManager {

    private static PurchaseManager instance;
    private final Context context;

    private PurchaseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PurchaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseManager(context);
        }
        return instance;
    }

    public Boolean isPurchased() {
        return AccountManager.getInstance(context).isSubscribed();
    }
}
