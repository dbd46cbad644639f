/*
 * Wraps a Play Billing BillingClient in one shared instance that tracks connection state, launches
 * purchases and caches the user's purchases. connect builds the client once with
 * PurchasesUpdateListener and starts the connection, and the state callback sets connected. Every
 * query or purchase path checks that flag; when it is false, the path starts a new connection
 * instead of doing the work, so callers retry after ConnectionListener.onConnected. Results reach
 * callers through four listener fields, which clearListeners, disconnect and release set to null.
 * Purchases returned by queries and purchase flows replace the purchases list, which
 * hasAdFreePurchase scans and AdHelper uses to turn ads off.
 */
package com.melsavio.nes.common;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 谷歌支付
 */
public class BillingHelper {

    /**
     * 广告移除SKU
     */
    public static final String SKU_AD_FREE = "nes_ad_free";

    /**
     * 应用内购买
     */
    public static final String TYPE_INAPP = BillingClient.SkuType.INAPP;

    /**
     * 订阅
     */
    public static final String TYPE_SUBS = BillingClient.SkuType.SUBS;

    /**
     * Shared instance; release sets it to null so the next getInstance builds a new helper, and
     * the listener setters return it for chaining.
     */
    private static BillingHelper instance;

    private BillingClient billingClient;

    /**
     * The order of this array defines the indices used by findSkuIndex and getInAppSku:
     * "nes_ad_free" is index 0.
     */
    private String[] inAppSkus = {SKU_AD_FREE};
    /**
     * Empty, so subscription detail queries send an empty list and every subscription index lookup
     * gives -1 or null.
     */
    private String[] subsSkus = {};

    private PurchaseListener purchaseListener;
    private ConnectionListener connectionListener;
    private SkuDetailsListener skuDetailsListener;
    private QueryPurchasesListener queryPurchasesListener;

    public static final String TAG = "GoogleBillingUtils";
    /**
     * Set only by the connection callbacks and disconnect; the query and purchase paths read it
     * before touching the client.
     */
    private boolean connected = false;
    private boolean billingSupported = true;
    public static final boolean ENABLED = true;
    /**
     * Last purchase list received; null until the first successful query or purchase, so
     * hasAdFreePurchase reports false until then.
     */
    private List<Purchase> purchases;
    /**
     * When true, in-app purchases are consumed as soon as a query, purchase update or history
     * response delivers them; consume results are only logged.
     */
    private boolean autoConsume = false;
    public static final String ACTION_REMOVED_AD = "action_removed_ad";
    public static final String ACTION_SHOW_AD_BUTTON = "ACTION_SHOW_AD_BUTTON";


    private BillingHelper() {
    }

    public static BillingHelper getInstance() {
        if (instance == null) {
            synchronized (BillingHelper.class) {
                if (instance == null) {
                    instance = new BillingHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike disconnect, this does not end the client's connection. It drops the client, cache,
     * listeners and shared instance, so the next getInstance starts from scratch.
     */
    public void release() {
        clearListeners();
        billingClient = null;
        purchases = null;
        instance = null;
    }

    /**
     * Connect to Play Billing service.
     */
    public void connect(Activity activity, ConnectionListener connectionListener) {
        // The connection listener is replaced on every call. The client is built only on the first
        // call after construction or disconnect, so an activity passed on later calls is not used.
        this.connectionListener = connectionListener;
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(instance.new PurchasesUpdateListener())
                    .build();
        }

        // An already connected helper only swaps the listener; onConnected is not called again.
        if (!connected) {
            instance.startConnection();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * 是否已经购买了移除广告的项目
     */
    public boolean hasAdFreePurchase() {
        // True when any cached purchase has the ad-free SKU; false for a null or empty cache.
        if (purchases != null && purchases.size() > 0) {
            for (Purchase item : purchases) {

                if (TextUtils.equals(item.getSku(), SKU_AD_FREE)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 购买移除广告项
     */
    public void purchaseAdFree(Activity activity) {
        launchPurchaseFlow(activity, SKU_AD_FREE, TYPE_INAPP);
    }

    /**
     * Connect to the Google Play Billing service. Call this before firing user queries.
     */
    public void startConnection() {

        // Needs a built client, so connect must have run first; the outcome arrives asynchronously
        // in the callbacks below.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(TAG, "onBillingSetupFinished billingResponseCode = " + billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    if (connectionListener != null) connectionListener.onConnected();

                } else {
                    // Unavailable billing also marks billingSupported false; any other failure
                    // code only clears connected.
                    if (billingResponseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                        billingSupported = false;
                    }
                    connected = false;
                    if (connectionListener != null) {
                        connectionListener.onConnectFailed(billingResponseCode);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
                // A dropped service clears connected, so the next query or purchase call
                // reconnects instead of running.
                connected = false;
                if (connectionListener != null) {
                    connectionListener.onDisconnected();
                }
            }
        });
    }

    /**
     * Release the billing connection and clear all listeners.
     */
    public void disconnect() {
        // endConnection is called only on a ready client. The client is then dropped so the next
        // connect builds a new one, and listeners must be set again afterwards.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        connected = false;
        billingClient = null;
        clearListeners();
    }

    /**
     * Query all defined inapp Skus and call {@link SkuDetailsListener} set by
     * {@link #setSkuDetailsListener(SkuDetailsListener)}
     */
    public void querySkuDetailsInApp() {
        querySkuDetails(TYPE_INAPP);
    }

    /**
     * Query all defined subscription Skus and call {@link SkuDetailsListener} set by
     * {@link #setSkuDetailsListener(SkuDetailsListener)}
     */
    public void querySubsSkuDetails() {
        querySkuDetails(TYPE_SUBS);
    }

    /**
     * Query all defined Skus of certain type and call {@link SkuDetailsListener} set by
     * {@link #setSkuDetailsListener(SkuDetailsListener)}
     */
    private void querySkuDetails(final String type) {
        // Runs the query only when connected; otherwise it only starts a connection, and the
        // request is dropped without notifying the listener.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (billingClient == null) {
                    if (skuDetailsListener != null) skuDetailsListener.onNotConnected();
                    return;
                }

                // Picks the SKU array matching the type, and any other type sends an empty list;
                // for TYPE_INAPP the list holds just "nes_ad_free".
                ArrayList<String> skuList = new ArrayList<>();
                if (type.equals(TYPE_INAPP)) {
                    for (String sku : inAppSkus) {
                        skuList.add(sku);
                    }
                } else if (type.equals(TYPE_SUBS)) {
                    for (String sku : subsSkus) {
                        skuList.add(sku);
                    }
                }

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(type);
                // The callback keeps the listener current at query time, so later
                // setSkuDetailsListener or clearListeners calls do not redirect this response.
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsCallback(skuDetailsListener));
            }
        });
    }

    /**
     * Launch flow to buy InAppPurchase
     */
    public void purchaseInApp(Activity activity, String sku) {
        launchPurchaseFlow(activity, sku, TYPE_INAPP);
    }

    /**
     * Launch flow to buy Subscription
     */
    public void purchaseSubs(Activity activity, String sku) {
        launchPurchaseFlow(activity, sku, TYPE_SUBS);
    }

    /**
     * Start purchasing a sku
     */
    private void launchPurchaseFlow(Activity activity, String sku,
                                    String billingType) {
        // When not connected, the caller hears onNotConnected and a connection is started, but the
        // purchase is not retried. The outcome of a launched flow arrives in
        // PurchasesUpdateListener.
        if (connected) {
            if (billingClient == null) {
                if (purchaseListener != null) purchaseListener.onNotConnected();
            }
            BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(
                    billingType).build();
            billingClient.launchBillingFlow(activity, params);
        } else {
            if (purchaseListener != null) {
                purchaseListener.onNotConnected();
            }
            startConnection();
        }
    }

    /**
     * Function called after purchase flow start to consume the purchase token.
     */
    public void consumePurchase(String purchaseToken) {
        // Ignored when the client is gone; the outcome is only logged by ConsumeListener.
        if (billingClient != null) {
            billingClient.consumeAsync(purchaseToken, new ConsumeListener());
        }
    }

    /**
     * Query all the inapp purchases user has made. {@link QueryPurchasesListener } set by
     * {@link #setQueryPurchasesListener(QueryPurchasesListener)} will received callback.
     */
    public void restoreInAppPurchases() {
        queryPurchases(TYPE_INAPP);
    }

    /**
     * Query all the subscription purchases user has made. {@link QueryPurchasesListener} set by
     * {@link #setQueryPurchasesListener(QueryPurchasesListener)} will received callback.
     */
    public void restoreSubsPurchases() {
        queryPurchases(TYPE_SUBS);
    }

    /**
     * 查询所有购买项目
     */
    private void queryPurchases(final String type) {
        // A missing client does nothing, and a disconnected one only starts a connection; no
        // listener is told in either case.
        if (billingClient != null) {
            if (!connected) {
                startConnection();
            } else {
                queryPurchasesByType(type);
            }
        }
    }

    private void queryPurchasesByType(final String type) {
        if (billingClient != null) {
            if (!connected) {
                startConnection();
            } else {
                // queryPurchases answers synchronously from the billing library's cache of
                // purchases.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);
                Log.d(TAG, "queryPurchasesCache responseCode = " + purchasesResult.getResponseCode()
                        + ";  purchasesList = "
                        + purchasesResult.getPurchasesList());
                if (purchasesResult != null && purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    final List<Purchase> result = purchasesResult.getPurchasesList();
                    Log.d(TAG, "queryPurchases list = " + result);
                    // An empty list reports onQueryEmpty and keeps the earlier cache, and a non-OK
                    // response notifies no one. A null list falls through to the else branch, so
                    // the cache becomes null and onPurchasesFound gets null.
                    if (result != null && result.size() == 0) {
                        if (queryPurchasesListener != null) {
                            queryPurchasesListener.onQueryEmpty();
                        }
                    } else {
                        if (autoConsume && result != null) {
                            for (Purchase p : result) {
                                if (type.equals(TYPE_INAPP)) {
                                    consumePurchase(p.getPurchaseToken());
                                }
                            }
                        }
                        // Replacing the cache here is what lets hasAdFreePurchase, and so
                        // AdHelper, see a restored ad-free purchase.
                        purchases = result;
                        if (queryPurchasesListener != null) {
                            queryPurchasesListener.onPurchasesFound(purchases);
                        }

                    }
                }
            }
        }
    }

    /**
     * 查表获得订阅项目的序号
     */
    public int getSubsSkuIndex(String sku) {
        return findSkuIndex(sku, TYPE_SUBS);
    }

    /**
     * 查表获得应用内购买的序号
     */
    public int getInAppSkuIndex(String sku) {
        return findSkuIndex(sku, TYPE_INAPP);
    }

    /**
     * Returns the element's position in the array for the type, or -1 when it is not found or the
     * type is neither. For example, getInAppSkuIndex("nes_ad_free") gives 0 and getSubsSkuIndex of
     * anything gives -1.
     */
    private int findSkuIndex(String sku, String type) {
        int i = 0;
        if (type.equals(TYPE_INAPP)) {
            for (String s : inAppSkus) {
                if (s.equals(sku)) {
                    return i;
                }
                i++;
            }
        } else if (type.equals(TYPE_SUBS)) {
            for (String s : subsSkus) {
                if (s.equals(sku)) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    private class SkuDetailsCallback implements SkuDetailsResponseListener {
        private SkuDetailsListener skuDetailsListener;

        public SkuDetailsCallback(SkuDetailsListener skuDetailsListener) {
            this.skuDetailsListener = skuDetailsListener;
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            Log.d(TAG, "onSkuDetailsResponse = " + responseCode
                    + ";  list = " + skuDetailsList);
            // An OK code with a list, which may be empty, counts as loaded; any other code or a
            // null list reports the code as a failure. A null listener drops the response.
            if (skuDetailsListener != null) {
                if (responseCode == BillingClient.BillingResponse.OK
                        && skuDetailsList != null) {
                    skuDetailsListener.onSkuDetailsLoaded(skuDetailsList);
                } else {
                    skuDetailsListener.onSkuDetailsFailed(responseCode);
                }
            }
        }
    }

    private class PurchasesUpdateListener implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(int responseCode,
                                       @Nullable List<Purchase> purchases) {
            Log.d(TAG, "onPurchasesUpdated = " + responseCode
                    + ";  list = " + purchases);
            // Only an OK code with a non-null list counts as success; other codes, including user
            // cancellation, go to onPurchaseFailed.
            if (responseCode == BillingClient.BillingResponse.OK
                    && purchases != null) {

                if (autoConsume) {
                    for (Purchase p : purchases) {
                        // getSkuType decides which purchases are in-app, so only SKUs listed in
                        // inAppSkus are consumed.
                        if (getSkuType(p.getSku()).equals(TYPE_INAPP)) {
                            consumePurchase(p.getPurchaseToken());
                        }
                    }
                }
                // The cache is replaced with just the purchases from this update, not merged with
                // earlier ones.
                BillingHelper.this.purchases = purchases;
                if (purchaseListener != null) {
                    purchaseListener.onPurchasesUpdated2(purchases);
                }
            } else {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFailed(responseCode);
                }
            }
        }
    }

    private class ConsumeListener implements ConsumeResponseListener {

        @Override
        public void onConsumeResponse(int i, String s) {
            Log.d(TAG, "onConsumeResponse = " + i + ";  s = " + s);
        }
    }

    /**
     * Checks the in-app array first; a SKU in neither array gives null.
     */
    private String getSkuType(String sku) {
        if (Arrays.asList(inAppSkus).contains(sku)) {
            return TYPE_INAPP;
        } else if (Arrays.asList(subsSkus).contains(sku)) {
            return TYPE_SUBS;
        }
        return null;
    }

    /**
     * Handles purchase history results for one SKU type given at construction; that type decides
     * whether auto-consume applies.
     */
    private class RestorePurchasesListener implements PurchaseHistoryResponseListener {

        private BillingHelper.QueryPurchasesListener callback;
        private String skuType;

        public RestorePurchasesListener(BillingHelper.QueryPurchasesListener callback,
                                        String skuType) {
            this.callback = callback;
            this.skuType = skuType;
        }

        @Override
        public void onPurchaseHistoryResponse(int i, List<Purchase> list) {
            Log.d(TAG, "onPurchaseHistoryResponse responseCode = " + i + ";  purchasesList = " + list);
            if (callback != null) {
                // Only an OK, non-empty history updates the cache and reports purchases; empty
                // lists and error codes both report onQueryEmpty. With no callback nothing
                // happens, not even the cache update.
                if (i == BillingClient.BillingResponse.OK && list != null && list.size() > 0) {
                    purchases = list;
                    if (autoConsume) {
                        for (Purchase p : list) {
                            if (skuType.equals(TYPE_INAPP)) {
                                consumePurchase(p.getPurchaseToken());
                            }
                        }
                    }
                    callback.onPurchasesFound(list);
                } else {
                    callback.onQueryEmpty();
                }
            }
        }
    }

    /**
     * Each setter returns the shared instance so calls can be chained.
     */
    public BillingHelper setSkuDetailsListener(SkuDetailsListener listener) {
        this.skuDetailsListener = listener;
        return instance;
    }

    public BillingHelper setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        return instance;
    }

    public BillingHelper setQueryPurchasesListener(
            QueryPurchasesListener purchasesListener) {
        this.queryPurchasesListener = purchasesListener;
        return instance;
    }

    public boolean isServiceReady() {
        return connected;
    }

    /**
     * Runs the task inline when connected; otherwise it starts a connection and drops the task, so
     * callers must ask again after connecting.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startConnection();
        }
    }

    /**
     * Returns null for any index outside the array; since subsSkus is empty, that is every index.
     */
    public String getSubsSku(int index) {
        if (index >= 0 && index < subsSkus.length) {
            return subsSkus[index];
        }
        return null;
    }

    /**
     * Bounds-checked: getInAppSku(0) gives "nes_ad_free", and 1 or -1 gives null.
     */
    public String getInAppSku(int index) {
        if (index >= 0 && index < inAppSkus.length) {
            return inAppSkus[index];
        }
        return null;
    }

    public boolean isAutoConsume() {
        return autoConsume;
    }

    public void setAutoConsume(boolean autoConsume) {
        this.autoConsume = autoConsume;
    }

    /**
     * Callbacks already handed a listener, such as a pending SkuDetailsCallback, still call it
     * after this.
     */
    public void clearListeners() {
        purchaseListener = null;
        skuDetailsListener = null;
        connectionListener = null;
        queryPurchasesListener = null;
    }

    /**
     * Receives purchase flow outcomes: onNotConnected when no connection exists,
     * onPurchasesUpdated2 with the purchases after a successful flow, and onPurchaseFailed with
     * the response code otherwise.
     */
    public interface PurchaseListener {
        void onNotConnected();

        void onPurchasesUpdated2(List<Purchase> purchases);

        void onPurchaseFailed(int responseCode);

    }

    public interface ConnectionListener {
        void onConnected();

        void onConnectFailed(int responseCode);

        void onDisconnected();
    }

    public interface SkuDetailsListener {

        void onNotConnected();

        void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList);

        void onSkuDetailsFailed(int responseCode);

    }

    /**
     * Receives restore query results: onQueryEmpty for an empty result, onPurchasesFound with the
     * list otherwise.
     */
    public interface QueryPurchasesListener {
        void onQueryEmpty();

        void onPurchasesFound(List<Purchase> purchases);
    }

}
