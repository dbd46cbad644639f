/*
 * Decides whether ads may appear and drives AdMob interstitial and banner ads through one lazily
 * built shared instance. Every public ad method first asks shouldShowAd, which turns ads off when
 * BillingHelper's cached purchases include the ad-free item, so ads keep showing until a purchase
 * query has filled that cache. loadInterstitialAd must run before showInterstitialAd, because show
 * does nothing while no interstitial exists. The interstitial's own listener forwards events to
 * whichever listener the last show call stored. The paid flag is kept in the "cz_nes" preferences;
 * it is read once when the instance is built and written by setUserPaid.
 */
package com.melsavio.nes.common;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.blankj.utilcode.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import nostalgia.appnes.NesApplication;

public class AdHelper {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile AdHelper INSTANCE;

    private static final String TAG = "AdHelper";

    public static final String KEY_USER_PAID = "key_user_paid";

    public static final String APP_AD_ID = "YOUR_ADMOB_APP_ID";
    public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private InterstitialAd interstitialAd;
    private AdView bannerAd;

    private AdListener adListener;

    /**
     * 付费标识
     */
    private boolean userPaid;

    /**
     * Reads the stored paid flag once; it defaults to false when the key was never written.
     */
    private AdHelper() {
        userPaid = NesApplication.getInstance().getSharedPreferences("cz_nes", Context.MODE_PRIVATE).getBoolean(KEY_USER_PAID, false);
    }

    public static AdHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (AdHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AdHelper();
                }
            }
        }
        return INSTANCE;
    }

    private boolean isPhoenixChannel() {
        String channel = "googleps";
        // Lowercases the channel and compares it with "phoenixone"; with "googleps" assigned above
        // the result is false, so only the purchase check in shouldShowAd decides.
        return channel.toLowerCase().equals("phoenixone");
    }

    private boolean shouldShowAd() {
        if (isPhoenixChannel()) {
            return false;
        }
        if (BillingHelper.getInstance().hasAdFreePurchase()) {
            return false;
        }
        return true;
    }

    /**
     * 加载插屏广告
     */
    public void loadInterstitialAd() {
        if (!shouldShowAd()) {
            Log.i(TAG, "AdShouldLoadShow is false");
            return;
        }
        // MobileAds is initialized on every call, before the interstitial is created with the
        // application context.
        MobileAds.initialize(Utils.getApp(), APP_AD_ID);
        interstitialAd = new InterstitialAd(Utils.getApp());
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        // This listener lives as long as the interstitial and reads the adListener field at event
        // time. Events therefore go to the listener from the latest showInterstitialAd call, or
        // nowhere before the first call.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "InterstitialAd onAdLoaded");
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.i(TAG, "InterstitialAd onAdFailedToLoad " + i);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(i);
                }

            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "InterstitialAd onAdOpened");
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                // Requests the next ad before notifying the caller, so a later show can find a
                // loaded one.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public boolean isInterstitialLoaded() {
        // False until loadInterstitialAd has created the interstitial, and false while its ad is
        // still loading.
        return interstitialAd != null ? interstitialAd.isLoaded() : false;
    }

    /**
     * 显示插屏广告
     */
    public void showInterstitialAd(AdListener listener) {
        // When ads are off, the caller's onAdClosed runs at once, so code that continues in
        // onAdClosed, such as a game launch, still goes on.
        if (!shouldShowAd()) {
            Log.i(TAG, "AdShouldLoadShow is false");
            if (listener != null) {
                listener.onAdClosed();
            }
            return;
        }
        adListener = listener;
        // With no interstitial yet, nothing happens and the listener is never called, so callers
        // should check isInterstitialLoaded first.
        if (interstitialAd != null) {
            interstitialAd.show();
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * 展示banner广告
     */
    public void showBannerAd(ViewGroup container) {
        if (!shouldShowAd()) {
            Log.i(TAG, "AdShouldLoadShow is false");
            return;
        }
        // A null container leaves any current banner untouched.
        if (container != null) {
            // A view can have only one parent, so the old banner is detached, then destroyed,
            // before a new one replaces it.
            if (bannerAd != null && bannerAd.getParent() != null) {
                ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
            }
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            bannerAd = new AdView(Utils.getApp());
            // The listener works on this captured view, not the field, so a later call that
            // replaces bannerAd does not make old callbacks act on the new banner.
            final AdView banner = bannerAd;
            bannerAd.setAdSize(AdSize.SMART_BANNER);
            bannerAd.setAdUnitId(BANNER_AD_UNIT_ID);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "BannerAd onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.i(TAG, "BannerAd onAdFailedToLoad " + i);
                    // A banner that failed to load is taken out of its container so it takes no
                    // room.
                    if (banner.getParent() != null) {
                        ((ViewGroup) banner.getParent()).removeView(banner);
                    }
                }

                @Override
                public void onAdOpened() {
                    Log.i(TAG, "BannerAd onAdOpened");
                }

                @Override
                public void onAdClosed() {
                    // Requests a fresh ad for the same view once the user returns from the opened
                    // ad.
                    banner.loadAd(new AdRequest.Builder().build());
                }
            });
            bannerAd.loadAd(new AdRequest.Builder().build());
            container.addView(bannerAd);
        }
    }

    public void setUserPaid(boolean userPaid) {
        this.userPaid = userPaid;
        // commit writes to disk before returning, using the same preferences file and key the
        // constructor reads.
        NesApplication.getInstance().getSharedPreferences("cz_nes", Context.MODE_PRIVATE).edit().putBoolean(KEY_USER_PAID, userPaid).commit();
    }

    public boolean isUserPaid() {
        return userPaid;
    }

}
