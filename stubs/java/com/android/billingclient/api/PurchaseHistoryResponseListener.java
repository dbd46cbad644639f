/* Stand-in for the Play billing client 1.x API (not served by any registry here; only 4.x is): hears a purchase history. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
