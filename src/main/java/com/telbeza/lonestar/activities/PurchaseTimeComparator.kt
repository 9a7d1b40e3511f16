/*
 * Compares billing purchases by purchaseTime with the arguments swapped, and keeps one shared
 * instance for sorting.
 */
package com.telbeza.lonestar.activities

import com.android.billingclient.api.Purchase

// Orders purchases newest first
internal class PurchaseTimeComparator : Comparator<Purchase> {
    override fun compare(a: Purchase, b: Purchase): Int {
        return java.lang.Long.compare(b.purchaseTime, a.purchaseTime)
    }

    companion object {
        val instance = PurchaseTimeComparator()
    }
}
