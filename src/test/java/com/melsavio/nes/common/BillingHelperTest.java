/*
 * Runs BillingHelper against the local billing client and records each listener callback as a
 * string in events, so a whole sequence is checked by one assertion. connect() wires both
 * listeners and starts the connection. The client stays not ready until settle runs the posted
 * setup. Tests fill the store through BillingClient's test hooks.
 */
package com.melsavio.nes.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.melsavio.nes.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import nostalgia.appnes.NesEmulatorActivity;

public class BillingHelperTest extends AppTestCase {
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(NesEmulatorActivity.class).get();

    private BillingHelper connect() {
        BillingHelper helper = BillingHelper.getInstance();
        helper.setPurchaseListener(new BillingHelper.PurchaseListener() {
            public void onNotConnected() {
                events.add("not connected");
            }

            public void onPurchasesUpdated2(List<Purchase> purchases) {
                events.add("updated " + purchases.size());
            }

            public void onPurchaseFailed(int responseCode) {
                events.add("failed " + responseCode);
            }
        });
        helper.setQueryPurchasesListener(new BillingHelper.QueryPurchasesListener() {
            public void onQueryEmpty() {
                events.add("empty");
            }

            public void onPurchasesFound(List<Purchase> purchases) {
                events.add("found " + purchases.size());
            }
        });
        helper.connect(activity, null);
        return helper;
    }

    @Test
    public void purchaseResultsBeforeConnectionCancelledApprovedAndOkWithoutList() throws Exception {
        BillingHelper helper = connect();
        // This call comes before settle, so the client is not ready and the helper reports not
        // connected. The second attempt is connected, but no product is listed, so the flow ends
        // cancelled with code 1. After nes_ad_free is listed and approved, the third attempt
        // yields one purchase.
        helper.purchaseAdFree(activity);
        settle();
        helper.purchaseAdFree(activity);
        settle();
        BillingClient.addTestProduct("nes_ad_free", BillingClient.SkuType.INAPP, "$1", 1000000);
        BillingClient.approveTestPurchases(true);
        helper.purchaseAdFree(activity);
        settle();
        assertTrue(helper.hasAdFreePurchase());
        // This is the listener the helper gave the client. Calling it with OK and a null list is
        // expected to give failure 0 and keep the ad-free flag.
        PurchasesUpdatedListener store = ReflectionHelpers.getField(
                ReflectionHelpers.getField(helper, "billingClient"), "listener");
        store.onPurchasesUpdated(BillingClient.BillingResponse.OK, null);
        assertEquals("[not connected, failed 1, updated 1, failed 0]", events.toString());
        assertTrue(helper.hasAdFreePurchase());
    }

    @Test
    public void restoreReportsEmptyQueryOrFoundPurchases() throws Exception {
        BillingHelper helper = connect();
        settle();
        // queryPurchases answers synchronously here, so the two restores run back to back without
        // settle: the first finds nothing, the second finds one purchase.
        helper.restoreInAppPurchases();
        BillingClient.addTestPurchase("nes_ad_free", BillingClient.SkuType.INAPP);
        helper.restoreInAppPurchases();
        assertEquals("[empty, found 1]", events.toString());
        assertTrue(helper.hasAdFreePurchase());
    }

    @Test
    public void adsShowBeforeGameUntilAdFreePurchase() throws Exception {
        BillingHelper helper = connect();
        settle();
        AdHelper.getInstance().loadInterstitialAd();
        assertTrue(AdHelper.getInstance().isInterstitialLoaded());
        com.google.android.gms.ads.AdListener listener = new com.google.android.gms.ads.AdListener() {
            public void onAdOpened() {
                events.add("opened");
            }

            public void onAdClosed() {
                events.add("closed");
            }
        };
        // While the user is not ad-free, the interstitial opens and closes. Once the restore has
        // found the purchase, the second show reports only closed.
        AdHelper.getInstance().showInterstitialAd(listener);
        BillingClient.addTestPurchase("nes_ad_free", BillingClient.SkuType.INAPP);
        helper.restoreInAppPurchases();
        AdHelper.getInstance().showInterstitialAd(listener);
        assertEquals("[opened, closed, found 1, closed]", events.toString());
    }
}
