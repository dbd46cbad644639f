/* Stand-in for the Play billing client 1.x API (not served by any registry here; only 4.x is): a product the store lists. */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    final String type;
    private final String price;
    private final long priceAmountMicros;

    SkuDetails(String sku, String type, String price, long priceAmountMicros) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
