/* Stand-in for the Play billing client 1.x API (not served by any registry here; only 4.x is): hears the products a query found. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
