/* Stand-in for the Play billing client 1.x API (not served by any registry here; only 4.x is): hears the result of a consumption. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
