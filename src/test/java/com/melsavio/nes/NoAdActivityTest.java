/*
 * Checks the ad-removal screen against the billing test store. The screen opens from the home ad
 * entry and shows a loading dialog until the price arrives. Get is refused before setup or after a
 * purchase. An approved purchase closes the screen and hides the ad entry, and a later game launch
 * logs that ads should not show.
 */
package com.melsavio.nes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.melsavio.nes.common.AdHelper;
import com.melsavio.nes.common.BillingHelper;
import com.melsavio.nes.common.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import nostalgia.appnes.NesEmulatorActivity;
import nostalgia.appnes.R;

public class NoAdActivityTest extends AppTestCase {

    /**
     * Clicks the ad entry, checks that the started intent targets NoAdActivity, and creates that
     * activity from the same intent.
     */
    private NoAdActivity openFromAdEntry(CZNesActivity home) throws Exception {
        home.findViewById(R.id.ad_entry).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NoAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoAdActivity.class, intent).create().get();
    }

    @Test
    public void showsStorePriceAndPurchaseFlowEndsUnbought() throws Exception {
        // Only the display price string is expected to reach the screen.
        BillingClient.addTestProduct("nes_ad_free", BillingClient.SkuType.INAPP, "$0.99", 990000);
        CZNesActivity home = startHome();
        NoAdActivity noAd = openFromAdEntry(home);
        // The loading dialog must be up right after create and gone once settle lets the product
        // query return.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("$0.99", ((TextView) noAd.findViewById(R.id.text_curr_price)).getText().toString());

        // approveTestPurchases is not called here, so the flow ends unbought, the screen stays
        // open and the ad entry stays visible.
        noAd.findViewById(R.id.text_get).performClick();
        settle();
        assertFalse(BillingHelper.getInstance().hasAdFreePurchase());
        assertFalse(noAd.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_entry).getVisibility());

        noAd.findViewById(R.id.image_back).performClick();
        assertTrue(noAd.isFinishing());
    }

    @Test
    public void getShowsToastBeforeSetupOrWhenAlreadyBought() throws Exception {
        // Without settle, billing setup has not completed, so Get shows the initialising toast.
        Robolectric.buildActivity(CZNesActivity.class).create();
        NoAdActivity noAd = Robolectric.buildActivity(NoAdActivity.class).create().get();
        noAd.findViewById(R.id.text_get).performClick();
        assertEquals(noAd.getString(R.string.purchase_init), ShadowToast.getTextOfLatestToast());

        // Once a purchase exists and settle lets billing see it, Get reports that ads are already
        // removed instead of buying.
        BillingClient.addTestPurchase("nes_ad_free", BillingClient.SkuType.INAPP);
        settle();
        noAd.findViewById(R.id.text_get).performClick();
        assertEquals(noAd.getString(R.string.has_removed_ad_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseRemovesAdsClosesScreenAndNextLaunchShowsNoAd() throws Exception {
        BillingClient.addTestProduct("nes_ad_free", BillingClient.SkuType.INAPP, "$0.99", 990000);
        // Purchases are approved so the flow completes; one game is written so the home list has a
        // row to tap.
        BillingClient.approveTestPurchases(true);
        writeConfig("pkg", "Contra", "魂斗罗");
        CZNesActivity home = startHome();
        NoAdActivity noAd = openFromAdEntry(home);
        settle();
        noAd.findViewById(R.id.text_get).performClick();
        settle();
        assertTrue(noAd.isFinishing());
        assertEquals(View.GONE, home.findViewById(R.id.ad_entry).getVisibility());
        assertTrue(app.getSharedPreferences("cz_nes", Context.MODE_PRIVATE).getBoolean(AdHelper.KEY_USER_PAID, false));

        // The log is cleared so that the first AdHelper message must come from this launch.
        ShadowLog.clear();
        android.support.v7.widget.RecyclerView list = home.findViewById(R.id.recycler_view);
        // Position 1 is expected to be the Contra row, after the subtitle row at 0.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(NesEmulatorActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // After the purchase, starting a game must log that the ad should not load or show.
        assertEquals("AdShouldLoadShow is false", ShadowLog.getLogsForTag("AdHelper").get(0).msg);
    }
}
