package com.telbeza.lonestar.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import e.v.e_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utilities class for retrieving specific purchases and SKU details for product Ids
 * and for filtering SKUs by type.
 */
public final class PurchaseUtils {

  public static final PurchaseLookup lookup;

  static {
    lookup = new PurchaseLookup();
  }

  /**
   * Stateless. One shared instance is held in lookup.
   */
  public static final class PurchaseLookup {
    private PurchaseLookup() {

    }

    /**
     * Returns the first purchase whose SKU equals the key. Returns null when the list is empty or
     * nothing matches.
     */
    public final Purchase findPurchase(String inAppProductKey, List<? extends Purchase> purchases) {
      e.s.b.d_2.b(inAppProductKey, "inAppProductKey");
      e.s.b.d_2.b(purchases, "purchases");
      for (Purchase purchase : purchases) {
        Purchase purchaseItem = purchase;
        if (e.s.b.d_2.a((Object) purchaseItem.getSku(), (Object) inAppProductKey)) {
          return purchaseItem;
        }
      }
      return null;
    }
    /**
     * Splits by the e_2.a test on "subscription". "inapp" keeps SKUs where it is false, and "subs"
     * keeps those where it is true. Any other type yields an empty list, and the result is always
     * a new list.
     */
    public final List<String> filterSkusByType(List<String> skuList, String type) {
      e.s.b.d_2.b(skuList, "skuList");
      e.s.b.d_2.b(type, "type");
      List<String> filteredList;
      List<String> SkusByType = new ArrayList();
      if (e.s.b.d_2.a((Object) type, (Object) "inapp")) {
        filteredList = skuList;
        Iterator iterator = filteredList.iterator();

        while(iterator.hasNext()) {
          String sku = (String)iterator.next();
          if (!e_2.a((CharSequence)sku, (CharSequence)"subscription", false, 2, (Object)null)) {
            SkusByType.add(sku);
          }
        }
      } else if (e.s.b.d_2.a((Object) type, (Object) "subs")) {
        filteredList = skuList;
        Iterator iterator = filteredList.iterator();

        while(iterator.hasNext()) {
          String sku = (String)iterator.next();
          if (e_2.a((CharSequence)sku, (CharSequence)"subscription", false, 2, (Object)null)) {
            SkusByType.add(sku);
          }
        }
      }

      return SkusByType;
    }

    public final SkuDetails findSkuDetails(String currentEditionInAppProductID, List<? extends SkuDetails> skuDetailsList) {
      e.s.b.d_2.b(currentEditionInAppProductID, "currentEditionInAppProductID");
      e.s.b.d_2.b(skuDetailsList, "skuDetailsList");

      // An exception from one entry is printed and skipped so the search goes on. Returns null
      // when nothing matches.
      for(SkuDetails skuDetails : skuDetailsList) {
        try {
          SkuDetails skuItem = skuDetails;
          if (e.s.b.d_2.a((Object) currentEditionInAppProductID, (Object) skuItem.getSku())) {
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
