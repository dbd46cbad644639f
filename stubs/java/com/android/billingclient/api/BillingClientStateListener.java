/* Stand-in for the Play billing client 1.x API (not served by any registry here; only 4.x is): hears the end of a connection setup. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
