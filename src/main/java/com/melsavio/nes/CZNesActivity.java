/*
 * Hosts the emulator's home screen: a two-page pager of featured and all-games fragments, a
 * controller status line, an add-ROM entry and an ad-removal entry. onCreate builds the views,
 * registers a local receiver for data and input-device broadcasts, starts the game load and may
 * show a rating prompt. When billing is enabled, purchase callbacks call updateRemoveAdState,
 * which hides the ad entry and broadcasts that ads were removed. DataChangeReceiver switches
 * between the empty layout and the pager as the game list changes.
 */
package com.melsavio.nes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.androidkun.xtablayout.XTabLayout;
import com.blankj.utilcode.util.LogUtils;
import com.melsavio.nes.all.CZAllFragment;
import com.melsavio.nes.common.AdHelper;
import com.melsavio.nes.common.BillingHelper;
import com.melsavio.nes.common.BillingSwitch;
import com.melsavio.nes.common.DialogFactory;
import com.melsavio.nes.common.FeaturedManager;
import com.melsavio.nes.common.InputDeviceManager;
import com.melsavio.nes.common.LoadGameTask;
import com.melsavio.nes.common.RatingHelper;
import com.melsavio.nes.featured.CZFeaturedFragment;
import com.melsavio.nes.scan.ScanNesActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import nostalgia.appnes.R;

/**
 * Holds both page fragments as fields, so broadcasts can refresh the same instances the pager
 * shows.
 */
public class CZNesActivity extends FragmentActivity {
    private static final String LOG_TAG = "CZNesActivity";

    /**
     * These three keys live in the private "cz_nes" preferences and only drive the rating prompt
     * in showPraiseGuide.
     */
    public static final String PRAISE_GUIDE_OK_KEY = "KEY_PRAISE_GUIDE_OK";
    public static final String PRAISE_CREATE_COUNT_KEY = "KEY_PRAISE_CREATE_COUNT";
    public static final String PRAISE_GUIDE_CANCEL_COUNT_KEY = "KEY_PRAISE_GUIDE_CANCEL_COUNT";

    private ImageView adEntry;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private TextView deviceTipView;
    private TextView pandaTipView;
    private ViewGroup noGameLayout;
    private ViewGroup pagerWrapper;
    private ViewGroup addRomLayout;
    private CZFeaturedFragment featuredFragment = new CZFeaturedFragment();
    private CZAllFragment allFragment = new CZAllFragment();
    private CZHomePageAdaper homePageAdapter;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
     * activity's whole lifetime.
     */
    private DataChangeReceiver dataReceiver = new DataChangeReceiver();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing is connected only when the switch allows it; without it, no purchase callback
        // ever reaches updateRemoveAdState.
        if (BillingSwitch.isBillingEnabled()) {
            initBilling();
        }
        initViews();
        // The receiver is registered before the load task starts, so any data-change broadcast
        // sent during the load reaches this screen.
        registerDataReceiver();
        AdHelper.getInstance().loadInterstitialAd();
        // onCreate already runs on the main thread, so runOnUiThread runs the task start
        // immediately rather than posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LoadGameTask(CZNesActivity.this.getApplicationContext()).execute();
            }
        });

        showPraiseGuide();
    }

    /**
     * Shows the rating dialog on every fifth launch until the user accepts once or dismisses it
     * twice.
     */
    private void showPraiseGuide() {

        SharedPreferences sharedPref = getSharedPreferences("cz_nes", Context.MODE_PRIVATE);
        boolean okPressed = sharedPref.getBoolean(PRAISE_GUIDE_OK_KEY, false);
        int cancelCount = sharedPref.getInt(PRAISE_GUIDE_CANCEL_COUNT_KEY, 0);
        // Once accepted, or after two cancels, the counter is no longer advanced and the dialog
        // never appears again.
        if (okPressed || cancelCount >= 2) {
            return;
        }

        int createCount = sharedPref.getInt(PRAISE_CREATE_COUNT_KEY, 0);
        createCount++;
        // Launches one to four only store the new count. For example, a stored 3 becomes 4, is
        // saved, and no dialog appears.
        if (createCount < 5) {
            sharedPref.edit().putInt(PRAISE_CREATE_COUNT_KEY, createCount).commit();
            return;
        }

        // The count can reach at most 5 here, so this stores 0 and the next five launches count
        // again. For example, a stored 4 becomes 5, saves as 0, and the dialog shows.
        createCount = createCount % 5;
        sharedPref.edit().putInt(PRAISE_CREATE_COUNT_KEY, createCount).commit();

        DialogFactory.showPraiseDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancelCount is the value read before the dialog opened, so each cancel adds one
                // to it. Two cancels reach the limit checked above.
                sharedPref.edit().putInt(PRAISE_GUIDE_CANCEL_COUNT_KEY, cancelCount + 1).commit();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharedPref.edit().putBoolean(PRAISE_GUIDE_OK_KEY, true).commit();
                RatingHelper.rate(CZNesActivity.this);
            }
        });

    }

    /**
     * Wires three singleton listeners. A successful connection restores earlier purchases, and
     * both a new purchase and a found purchase re-check the ad-free state.
     */
    private void initBilling() {
        BillingHelper.getInstance().connect(this, new BillingHelper.ConnectionListener() {
            @Override
            public void onConnected() {
                LogUtils.d("GoogleBillingUtils", "Setup Success:");
                // Restoring on connect is what lets a returning buyer lose the ad entry without
                // buying again.
                BillingHelper.getInstance().restoreInAppPurchases();
            }

            @Override
            public void onDisconnected() {
                LogUtils.d("GoogleBillingUtils", "Setup Cancel:");
            }

            @Override
            public void onConnectFailed(int resultCode) {
                LogUtils.d("GoogleBillingUtils", "Setup Fail:" + resultCode);
            }
        });
        BillingHelper.getInstance().setPurchaseListener(new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchasesUpdated2(List<Purchase> purchasesList) {
                LogUtils.d("GoogleBillingUtils", "purchase success:");
                updateRemoveAdState();
            }

            @Override
            public void onPurchaseFailed(int reason) {
                LogUtils.d("GoogleBillingUtils", "purchase fail:" + reason);
            }

            @Override
            public void onNotConnected() {
                LogUtils.d("GoogleBillingUtils", "purchase error:");
            }
        });
        BillingHelper.getInstance().setQueryPurchasesListener(new BillingHelper.QueryPurchasesListener() {
            @Override
            public void onPurchasesFound(List<Purchase> purchasesList) {
                LogUtils.d("GoogleBillingUtils", "purchase History:");
                updateRemoveAdState();
            }

            @Override
            public void onQueryEmpty() {
                LogUtils.d("GoogleBillingUtils", "UnPurchase:");
                // No purchase was found, so the shared ad helper is told the user has not paid.
                AdHelper.getInstance().setUserPaid(false);
            }
        });
    }

    /**
     * Acts only when an ad-free purchase exists and the activity is not finishing, so it never
     * clears the paid flag. Clearing happens only in onQueryEmpty.
     */
    private void updateRemoveAdState() {
        boolean purchased = BillingHelper.getInstance().hasAdFreePurchase();
        if (purchased && !isFinishing()) {
            Log.d("GoogleBillingUtils", "updateRemoveAdState");
            AdHelper.getInstance().setUserPaid(purchased);
            // Local listeners, such as an open purchase screen, can react to this broadcast before
            // the entry is hidden here.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BillingHelper.ACTION_REMOVED_AD));
            adEntry.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reports this activity's resume and pause to the analytics agent, so it can measure its
        // sessions.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerDataReceiver, so the receiver never touches views after the activity
        // is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
    }

    /**
     * The superclass is not called and nothing is written to outState, so the framework saves no
     * view or fragment state for this screen. The annotation silences lint's check for the super
     * call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void initViews() {
        // A translucent status bar is available from API 19 onward, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_cz_nes);
        deviceTipView = findViewById(R.id.text_device_tip);
        noGameLayout = findViewById(R.id.layout_no_game);
        pagerWrapper = findViewById(R.id.layout_pager_wrapper);
        addRomLayout = findViewById(R.id.layout_add_nes_rom);
        addRomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan screen opens only with storage permission; otherwise the tap just asks
                // for it, and the user taps again once it is granted.
                if (hasStoragePermission()) {
                    startActivity(new Intent(CZNesActivity.this, ScanNesActivity.class));
                } else {
                    requestStoragePermission();
                }
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        adEntry = findViewById(R.id.ad_entry);
        // The ad entry stays visible only when billing is on and the user has not paid. A later
        // purchase hides it in updateRemoveAdState.
        if (!BillingSwitch.isBillingEnabled() || AdHelper.getInstance().isUserPaid()) {
            adEntry.setVisibility(View.GONE);
        }
        adEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CZNesActivity.this, NoAdActivity.class));
            }
        });
        // The list order sets the pager order: the featured page is index 0 and all games is index
        // 1. The tabs take their titles from the adapter.
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(featuredFragment);
        fragments.add(allFragment);
        homePageAdapter = new CZHomePageAdaper(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(homePageAdapter);
        tabLayout.setupWithViewPager(viewPager);

        //tip2
        pandaTipView = findViewById(R.id.text_tip2);
        String tip = pandaTipView.getText().toString();
        SpannableString spanableInfo = new SpannableString(tip);
        // The clickable span covers only the named substring inside the tip text, from its first
        // occurrence through its length.
        int startIndex = tip.indexOf("Acme Labs");
        spanableInfo.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openFacebookPage();
            }

            // Colors the link text and drops the default underline the span would draw.
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#3EBBFC"));
                ds.setUnderlineText(false);
            }
        }, startIndex, startIndex + "Acme Labs".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pandaTipView.setMovementMethod(LinkMovementMethod.getInstance());
        pandaTipView.setText(spanableInfo);

        // The empty layout and the tabs start hidden until an all-data broadcast decides which one
        // to show.
        hideEmptyViews();
        updateDeviceTip();
    }

    private void openFacebookPage() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://www.facebook.com/AcmeLabs");
        intent.setData(content_url);
        // Any failure to start, such as no app able to handle the VIEW intent, is swallowed, so
        // the tap does nothing.
        try {
            startActivity(intent);
        }catch (Throwable e){
        }
    }

    /**
     * pagerWrapper is not hidden here, so the pager area stays visible until the first all-data
     * broadcast arrives.
     */
    private void hideEmptyViews() {
        noGameLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // If the superclass throws an IllegalStateException, the activity is closed directly
        // instead of crashing.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            finish();
        }
    }


    private void registerDataReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // The action strings are matched literally, spelling included, so senders must use exactly
        // these values.
        intentFilter.addAction("ACTION_ALL_DATA_CHANDED");
        intentFilter.addAction("ACTION_FEATURED_DATA_CHANDED");
        intentFilter.addAction("ACTION_INPUT_DEVICE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, intentFilter);
    }

    private void updateDeviceTip() {
        // The device name is shown only when at least one input device is counted; a count of zero
        // shows the "no connect" text.
        if (InputDeviceManager.getInstance().getDeviceCount() != 0) {
            deviceTipView.setText(getString(R.string.has_connect, InputDeviceManager.getInstance().getDeviceName()));
        } else {
            deviceTipView.setText(R.string.no_connect);
        }
    }

    /**
     * A single receiver handles all three actions, each checked separately; an unmatched action
     * does nothing.
     */
    class DataChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_FEATURED_DATA_CHANDED".equals(intent.getAction())) {
                featuredFragment.refreshData();
            }
            if ("ACTION_ALL_DATA_CHANDED".equals(intent.getAction())) {
                // Shows the tabs and pager when at least one game is known, otherwise the empty
                // layout. The all-games page reloads in both cases.
                if (FeaturedManager.getInstance().getAllGames().size() > 0) {
                    noGameLayout.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    pagerWrapper.setVisibility(View.VISIBLE);
                } else {
                    noGameLayout.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.GONE);
                    pagerWrapper.setVisibility(View.GONE);
                }
                allFragment.reloadGames();
            }

            if ("ACTION_INPUT_DEVICE_CHANGED".equals(intent.getAction())) {
                updateDeviceTip();
            }
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 1 identifies this request in the permission result callback.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }


}
