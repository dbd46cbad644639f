/*
 * Sells the ad-free in-app item and shows its current price. Setup registers a price listener and
 * a removed-ad receiver, queries the in-app items and shows a loading dialog that every price
 * callback dismisses. The buy button checks the billing connection and any existing purchase
 * before starting a purchase. The screen closes itself when an "action_removed_ad" broadcast
 * arrives.
 */
package com.melsavio.nes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.melsavio.nes.common.BillingHelper;
import com.melsavio.nes.common.LoadingDialog;

import java.util.List;

import nostalgia.appnes.R;

public class NoAdActivity extends Activity {
    private static final String LOG_TAG = "NoAdActivity";

    private LoadingDialog loadingDialog;
    /**
     * Only PriceInfo's type is used here; nothing in this class assigns this field.
     */
    private PriceInfo priceInfo;
    private TextView currentPriceView;
    private TextView originalPriceView;
    private TextView discountView;

    private AdRemovedReceiver removedAdReceiver = new AdRemovedReceiver();
    private String price;
    private long priceMicros;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_no_ad);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.text_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.text_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buy tap shows a toast and stops when billing is not connected or the item is
                // already owned; otherwise it starts the purchase flow.
                if (!BillingHelper.getInstance().isConnected()) {
                    Toast.makeText(NoAdActivity.this, getResources().getString(R.string.purchase_init),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (BillingHelper.getInstance().hasAdFreePurchase()) {
                    Toast.makeText(NoAdActivity.this, getResources().getString(R.string.has_removed_ad_toast),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                BillingHelper.getInstance().purchaseAdFree(NoAdActivity.this);
            }
        });
        currentPriceView = findViewById(R.id.text_curr_price);
        originalPriceView = findViewById(R.id.text_orig_price);
        discountView = findViewById(R.id.text_discount);

        // setFlags replaces all existing paint flags, so anti-aliasing is set again next to the
        // strike-through.
        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        loadingDialog = new LoadingDialog(this, this.getString(com.chad.library.R.string.loading));
        // The dialog is cancelable, so the user can dismiss it if no price callback ever arrives.
        loadingDialog.setCancelable(true);

        BillingHelper.getInstance().setSkuDetailsListener(new BillingHelper.SkuDetailsListener() {
            @Override
            public void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {
                // Only the "nes_ad_free" item updates the price. An empty price string leaves the
                // layout's text, and a finishing activity is not updated.
                for (SkuDetails sd : skuDetailsList) {
                    if (TextUtils.equals(sd.getSku(), "nes_ad_free")) {
                        if (!isFinishing()) {
                            price = sd.getPrice();
                            priceMicros = sd.getPriceAmountMicros();
                            if (!TextUtils.isEmpty(price)) {
                                currentPriceView.setText(price);
                            }
                        }
                    }
                }
                // The dialog is dismissed after the loop even when no matching item was found, as
                // in the failure and not-connected callbacks.
                loadingDialog.dismiss();
            }

            @Override
            public void onSkuDetailsFailed(int resultCode) {
                loadingDialog.dismiss();
            }

            @Override
            public void onNotConnected() {
                loadingDialog.dismiss();
            }
        });
        // Registered before the query starts, so a removal broadcast during loading still closes
        // the screen.
        IntentFilter intentFilter = new IntentFilter("action_removed_ad");
        LocalBroadcastManager.getInstance(this).registerReceiver(removedAdReceiver, intentFilter);
        BillingHelper.getInstance().querySkuDetailsInApp();
        loadingDialog.show();

    }

    private class AdRemovedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if ( "action_removed_ad".equals(intent.getAction())){
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removedAdReceiver);
    }

    /**
     * Holds a discount value and a deadline; toString prints both fields.
     */
    public static class PriceInfo {
        public double discount;
        public long deadline;

        @Override
        public String toString() {
            return "PriceInfo{" +
                    "discount=" + discount +
                    ", deadline=" + deadline +
                    '}';
        }
    }



}
