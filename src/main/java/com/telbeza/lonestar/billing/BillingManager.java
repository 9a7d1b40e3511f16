package com.telbeza.lonestar.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telbeza.lonestar.StandaloneApplication;

import kotlin.collections.CollectionsKt;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 Top level object for managing billing and purchase process
 surrounding a product in the App
 */
public final class BillingManager {

    /**
     * All state is static and shared through the single instance. A second initialize replaces the
     * client, model and callback.
     */
    private static BillingClient billingClient;
    private static BillingModel billingModel;
    private static BillingCallback queryListener;
    public static final BillingManager instance;

    private BillingManager() {
    }

    /**
     * Callback interface for billing updates.
     */
    public interface BillingCallback {
        void onInventoryLoaded(boolean success, BillingModel model, String message, String type);

        void onPurchaseComplete(boolean success, String message);

        void onReceiptVerified(boolean inProgress, boolean verified, String message, BillingModel model);
    }

    /**
     * Order matters here. In-app purchases clear the list before adding, and subscription
     * purchases are appended, so swapping the two queries would drop the in-app ones. SKU details
     * arrive asynchronously on the two listeners.
     */
    private void queryInventory() {
        Purchase.PurchasesResult result = null;
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        BillingClient client;
        client = billingClient;
        if (client != null) {
            result = client.queryPurchases("inapp");
        }

        // Response code 0 is OK. A failed or skipped query keeps the previous purchase list.
        if (result != null && result.getResponseCode() == 0) {
            billingModel.getPurchases().clear();
            billingModel.getPurchases().addAll(result.getPurchasesList());
        }
        List<String> skusToQuery = PurchaseUtils.lookup.filterSkusByType(billingModel.getInAppSkus() != null ? billingModel.getInAppSkus(): CollectionsKt.emptyList(), "inapp");
        // One builder is reused. The subscription step overwrites both the list and the type
        // before building again.
        builder.setSkusList(skusToQuery);
        builder.setType("inapp");
        client = billingClient;
        if (client != null) {
            client.querySkuDetailsAsync(builder.build(), InAppQueryListener.instance);
        }

        result = null;
        client = billingClient;
        if (client != null) {
            result = client.queryPurchases("subs");
        }
        if (result != null && result.getResponseCode() == 0) {
            billingModel.getPurchases().addAll(result.getPurchasesList());
        }

        skusToQuery = PurchaseUtils.lookup.filterSkusByType(billingModel.getSubsSkus() != null ? billingModel.getSubsSkus(): CollectionsKt.emptyList(), "subs");
        builder.setSkusList(skusToQuery);
        builder.setType("subs");
        client = billingClient;
        if (client != null) {
            client.querySkuDetailsAsync(builder.build(), SubsQueryListener.instance);
        }

    }

    /**
     * The listener reports progress and result through queryListener and acknowledges a verified
     * purchase.
     */
    private void verifyReceipt(Purchase purchase) {
        Log.i("BillingManager", "Receipt Verification");
        // No matching purchase: there is no receipt to verify.
        if (purchase == null) return;
        ReceiptVerifyTask verifyTask = new ReceiptVerifyTask(billingModel, new ReceiptVerifyListener(purchase));
        verifyTask.execute(purchase);
    }

    /**
     Initializes the core `Play Store` interface connection
     and establishes queries tunnel for billing updates
     */
    public final void initialize(BillingModel billingModel, BillingCallback billingQueryListener) {
        Intrinsics.checkParameterIsNotNull(billingModel, "billingModel");
        Intrinsics.checkParameterIsNotNull(billingQueryListener, "billingQueryListener");
        this.billingModel = billingModel;
        this.queryListener = billingQueryListener;

        Log.i("BillingManager", "Build Billing Client");
        // Uses the application context, so the client does not hold an activity. Purchase updates
        // go to PurchaseUpdateListener. The connection result goes to BillingSetupListener, which
        // refreshes inventory on success.
        BillingClient.Builder clientBuilder = BillingClient.newBuilder(StandaloneApplication.getAppContext());
        clientBuilder.setListener(new PurchaseUpdateListener(billingQueryListener));
        // The billing library requires this before build().
        clientBuilder.enablePendingPurchases();
        billingClient = clientBuilder.build();

        Log.i("BillingManager", "Start Billing Client Connection");
        BillingClient client = billingClient;
        if (client != null) {
            client.startConnection(new BillingSetupListener(billingQueryListener));
        }
    }

    /**
     Looks up the stored purchase for the given product ID and verifies its receipt
     */
    public final void purchase(String inAppProductId) {
        // Verifies a purchase that is already owned, taken from the last inventory query.
        // productId is stored first so later listeners can read it. If nothing matches, null is
        // passed on, and verification skips it.
        Intrinsics.checkParameterIsNotNull(inAppProductId, "inAppProductId");
        this.billingModel.setProductId(inAppProductId);
        Purchase purchase = PurchaseUtils.lookup.findPurchase(inAppProductId, this.billingModel.getPurchases());
        this.verifyReceipt(purchase);
    }

    /**
     Launches the Play Store purchase flow for the given product
     @param context  activity that presents the purchase flow
     */
    public final void launchPurchaseFlow(Activity context, String inAppProductId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(inAppProductId, "inAppProductId");

        // Recorded before the flow starts so PurchaseUpdateListener can pick the matching purchase
        // out of the update list.
        billingModel.setProductId(inAppProductId);
        Log.i("BillingManager", "Launch Purchase Flow");
        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
        // This relies on SKU details from an earlier inventory query, and the lookup yields null
        // when they are absent. The flow cannot be built without them: that is a failed purchase.
        SkuDetails matchingDetails = PurchaseUtils.lookup.findSkuDetails(inAppProductId, billingModel.getSkuDetails());
        if (matchingDetails == null) {
            queryListener.onPurchaseComplete(false, "Failed to connect to Google Play Services");
            return;
        }
        flowParams.setSkuDetails(matchingDetails);
        BillingFlowParams params = flowParams.build();
        BillingClient client = billingClient;
        if (client != null) {
            client.launchBillingFlow(context, params);
        }

    }

    /**
     Queries owned purchases and SKU details for in-app products and subscriptions
     */
    public static final void refreshInventory(BillingManager manager) {
        manager.queryInventory();
    }

    /**
     Verifies the receipt of the given purchase
     */
    public static final void verifyPurchase(BillingManager manager, Purchase purchase) {
        manager.verifyReceipt(purchase);
    }

    /**
     * The manager argument is not read, because the state is static.
     */
    public static final BillingModel getBillingModel(BillingManager manager) {
        return billingModel;
    }

    public static final BillingCallback getQueryListener(BillingManager manager) {
        return queryListener;
    }

    static {
        instance = new BillingManager();

    }

    public static final BillingClient getBillingClient(BillingManager manager) {
        return billingClient;
    }


}
