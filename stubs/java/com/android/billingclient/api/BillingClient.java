/* Stand-in for the Play billing client 1.x API (not served by any registry here; only 4.x is): a local store that lists no products and no purchases, so the user stays unpaid. Asynchronous answers are posted to the main looper, so they arrive after the call returns. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The store, shared by all clients. Empty unless a test fills it. */
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean approvePurchases;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the Play library uses it to reach the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup here always ends with OK. The Play library binds to the Play Store service, can report
     * an error code, and calls onBillingServiceDisconnected when the connection drops.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.getSkusList().contains(details.getSku()) && details.type.equals(params.getType())) {
                found.add(details);
            }
        }
        final boolean connected = ready;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
                } else {
                    responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, null);
                }
            }
        });
    }

    /**
     * The flow ends as cancelled unless a test approved purchases and listed the product.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens. The result is decided here from the test store, while the Play
        // library shows the Play purchase UI and reports the user's choice.
        int code = ready ? BillingResponse.USER_CANCELED : BillingResponse.SERVICE_UNAVAILABLE;
        List<Purchase> bought = null;
        if (ready && approvePurchases && isListed(params.getSku(), params.getType())) {
            if (isOwned(params.getSku())) {
                code = BillingResponse.ITEM_ALREADY_OWNED;
            } else {
                Purchase purchase = new Purchase(params.getSku(), params.getType(), UUID.randomUUID().toString());
                owned.add(purchase);
                bought = Collections.singletonList(purchase);
                code = BillingResponse.OK;
            }
        }
        final int responseCode = code;
        final List<Purchase> purchases = bought;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return ready ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        int code = ready ? BillingResponse.ITEM_NOT_OWNED : BillingResponse.SERVICE_UNAVAILABLE;
        for (Iterator<Purchase> it = owned.iterator(); ready && it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                code = BillingResponse.OK;
                break;
            }
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    /**
     * Owned purchases come only from the in-memory list, not from the Play Store's records as in
     * the library.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_UNAVAILABLE, null);
        }
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(skuType)) {
                result.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, result);
    }

    private static boolean isListed(String sku, String type) {
        for (SkuDetails details : products) {
            if (details.getSku().equals(sku) && details.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwned(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    // Test hooks: only tests call these. The app's code never does, so for the app the store
    // stays empty and every purchase flow ends as cancelled.

    public static void addTestProduct(String sku, String type, String price, long priceMicros) {
        products.add(new SkuDetails(sku, type, price, priceMicros));
    }

    public static void addTestPurchase(String sku, String type) {
        owned.add(new Purchase(sku, type, UUID.randomUUID().toString()));
    }

    public static void approveTestPurchases(boolean approve) {
        approvePurchases = approve;
    }

    public static void resetTestStore() {
        products.clear();
        owned.clear();
        approvePurchases = false;
    }
}
