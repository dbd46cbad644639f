/* Stand-in for the Play billing client 1.x API (not served by any registry here; only 4.x is): hears the end of a purchase flow. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
