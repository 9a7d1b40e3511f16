/*
 * Provides one stateless lookup object for the billing classes. It finds an owned purchase or the
 * SKU details for a product id, and it splits a SKU list into in-app or subscription ids by name.
 * Each find method returns the first match in list order, or null when nothing matches.
 */
package com.telbeza.lonestar.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Utilities class for retrieving specific purchases and SKU details for product Ids
 * and for filtering SKUs by type.
 */
public final class PurchaseUtils {

  public static final PurchaseLookup lookup;

  static {
    lookup = new PurchaseLookup();
  }

  public static final class PurchaseLookup {
    private PurchaseLookup() {

    }

    public final Purchase findPurchase(String inAppProductKey, List<? extends Purchase> purchases) {
      Intrinsics.checkParameterIsNotNull(inAppProductKey, "inAppProductKey");
      Intrinsics.checkParameterIsNotNull(purchases, "purchases");
      for (Purchase purchase : purchases) {
        Purchase purchaseItem = purchase;
        // getSkus is a list, so a purchase covering several SKUs matches any of them; for example,
        // skus ["a","b"] match the key "b".
        if (purchaseItem.getSkus().contains(inAppProductKey)) {
          return purchaseItem;
        }
      }
      return null;
    }
    /**
     * Splits by a contains test on "subscription". "inapp" keeps SKUs where it is false, and "subs"
     * keeps those where it is true. Any other type yields an empty list, and the result is always
     * a new list.
     */
    public final List<String> filterSkusByType(List<String> skuList, String type) {
      Intrinsics.checkParameterIsNotNull(skuList, "skuList");
      Intrinsics.checkParameterIsNotNull(type, "type");
      List<String> filteredList;
      List<String> SkusByType = new ArrayList();
      if (Intrinsics.areEqual((Object) type, (Object) "inapp")) {
        filteredList = skuList;
        Iterator iterator = filteredList.iterator();

        while(iterator.hasNext()) {
          String sku = (String)iterator.next();
          // The false argument makes the test case-sensitive, so "Subscription_pro" is kept as
          // in-app.
          if (!StringsKt.contains((CharSequence)sku, (CharSequence)"subscription", false)) {
            SkusByType.add(sku);
          }
        }
      } else if (Intrinsics.areEqual((Object) type, (Object) "subs")) {
        filteredList = skuList;
        Iterator iterator = filteredList.iterator();

        while(iterator.hasNext()) {
          String sku = (String)iterator.next();
          // For example, ["gold", "monthly_subscription"] with "subs" yields
          // ["monthly_subscription"], and with "inapp" yields ["gold"].
          if (StringsKt.contains((CharSequence)sku, (CharSequence)"subscription", false)) {
            SkusByType.add(sku);
          }
        }
      }

      return SkusByType;
    }

    public final SkuDetails findSkuDetails(String currentEditionInAppProductID, List<? extends SkuDetails> skuDetailsList) {
      Intrinsics.checkParameterIsNotNull(currentEditionInAppProductID, "currentEditionInAppProductID");
      Intrinsics.checkParameterIsNotNull(skuDetailsList, "skuDetailsList");

      for(SkuDetails skuDetails : skuDetailsList) {
        // The try wraps each item, so an exception from one getSku is printed and the loop moves
        // on to the next item instead of failing the lookup.
        try {
          SkuDetails skuItem = skuDetails;
          // This compares the full id, unlike the contains test in filterSkusByType.
          if (Intrinsics.areEqual((Object) currentEditionInAppProductID, (Object) skuItem.getSku())) {
            return skuItem;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      return null;
    }
  }
}
