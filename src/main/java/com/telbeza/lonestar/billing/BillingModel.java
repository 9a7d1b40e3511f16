package com.telbeza.lonestar.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 Model for the BillingManager, holding product ids, SKU lists,
 SKU details and purchases.
 */
public final class BillingModel {

    private String sessionId;
    private String accountId;
    private String productId;
    /**
     * metadata, skuDetails and purchases are final and created here, so their getters never return
     * null and callers change them in place. inAppSkus and subsSkus stay null until set, and
     * queryInventory substitutes an empty list for null.
     */
    private final HashMap<String, String> metadata = new HashMap<>();
    private List<String> inAppSkus;
    private List<String> subsSkus;
    private final ArrayList<SkuDetails> skuDetails = new ArrayList<>();
    private final ArrayList<Purchase> purchases = new ArrayList<>();

    public final String getSessionId() {
        return sessionId;
    }

    public final void setInAppSkus(List<String> inAppSkus) {
        this.inAppSkus = inAppSkus;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final List<String> getInAppSkus() {
        return inAppSkus;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final HashMap<String, String> getMetadata() {
        return metadata;
    }

    public final ArrayList<Purchase> getPurchases() {
        return purchases;
    }

    public final String getProductId() {
        return productId;
    }

    public final ArrayList<SkuDetails> getSkuDetails() {
        return skuDetails;
    }

    public final List<String> getSubsSkus() {
        return subsSkus;
    }


}
