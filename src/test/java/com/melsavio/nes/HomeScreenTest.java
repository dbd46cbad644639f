/*
 * Drives the home activity through Robolectric, covering launch wiring, library grouping, the
 * rating prompt schedule, the controller tip and the billing check at startup. Each test begins
 * with cleared singletons and an empty billing test store.
 */
package com.melsavio.nes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.InputDevice;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.melsavio.nes.bean.GameItem;
import com.melsavio.nes.common.AdHelper;
import com.melsavio.nes.common.FeaturedManager;
import com.melsavio.nes.common.InputDeviceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import nostalgia.appnes.R;

public class HomeScreenTest extends AppTestCase {

    @Test
    public void launcherStartsHomeWithTabsHiddenUntilLibraryBroadcast() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CZNesActivity.class.getName(), launch.getComponent().getClassName());
        // Only create runs, with no settle, so the library is not yet loaded and both the tabs and
        // the no-game layout stay hidden.
        CZNesActivity home = Robolectric.buildActivity(CZNesActivity.class, launch).create().get();
        assertEquals(View.GONE, home.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_no_game).getVisibility());

        // The tip text carries a clickable span; clicking the first one must start a view intent
        // for the expected page.
        TextView tip = home.findViewById(R.id.text_tip2);
        ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(tip);
        assertEquals("https://www.facebook.com/AcmeLabs", shadowOf(home).getNextStartedActivity().getDataString());

        // settle lets the startup load finish; no config files were written, so the library is
        // empty.
        settle();
        // An empty library shows only the no-game layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_game).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_pager_wrapper).getVisibility());
    }

    @Test
    public void libraryLoadGroupsGamesAndShowsTabs() throws Exception {
        // Two package directories merge into one library; each game is given as its English name,
        // then its Chinese name.
        writeConfig("pkg", "Contra", "魂斗罗", "Castlevania", "恶魔城", "1942", "1942");
        writeConfig("extraPkg", "Battle City", "坦克大战");
        CZNesActivity home = startHome();

        assertEquals(View.VISIBLE, home.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_pager_wrapper).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_no_game).getVisibility());
        List<String> rows = new ArrayList<>();
        for (GameItem item : FeaturedManager.getInstance().getGames()) {
            rows.add(item.type == 1 ? item.subtitle : item.name_en);
        }
        // Groups are keyed by first character and ordered with digits before letters, and games
        // inside a group are sorted, so Castlevania precedes Contra although Contra was written
        // first.
        assertEquals("[1, 1942, B, Battle City, C, Castlevania, Contra]", rows.toString());
        // The games-only list is 1942, Battle City, Castlevania, Contra, so index 3 is Contra; its
        // bin must become an absolute path under its package directory.
        GameItem contra = FeaturedManager.getInstance().getAllGames().get(3);
        assertEquals(new java.io.File(app.getFilesDir(), "pkg/Contra.nes").getPath(), contra.bin);
        // Index 1 is Battle City from extraPkg, whose config named p0.png, yet the loaded item
        // must carry an empty pic.
        assertEquals("", FeaturedManager.getInstance().getAllGames().get(1).pic);
    }

    @Test
    public void fifthStartAsksForRatingAndTwoCancelsEndIt() throws Exception {
        // Fifteen fresh creates: the prompt must show on the fifth and the tenth only, and after
        // two cancels it never shows again.
        for (int start = 1; start <= 15; start++) {
            Robolectric.buildActivity(CZNesActivity.class).create();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // getLatestDialog still returns the earlier, dismissed dialog on later starts, so the
            // check also requires isShowing.
            assertEquals(start == 5 || start == 10, dialog != null && dialog.isShowing());
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                settle();
                assertFalse(dialog.isShowing());
            }
        }
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratingOkOpensStorePageAndEndsPrompts() throws Exception {
        CZNesActivity home = null;
        for (int start = 1; start <= 5; start++) {
            home = Robolectric.buildActivity(CZNesActivity.class).create().get();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // OK must open the market link for this package.
        assertEquals("market://details?id=nostalgia.appnes", shadowOf(home).getNextStartedActivity().getDataString());
        // Five more starts would reach the tenth start, yet after OK no further prompt appears,
        // leaving one dialog shown in total.
        for (int start = 1; start <= 5; start++) {
            Robolectric.buildActivity(CZNesActivity.class).create();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deviceTipFollowsConnectedGameController() throws Exception {
        CZNesActivity home = startHome();
        TextView tipView = home.findViewById(R.id.text_device_tip);
        assertEquals("No controller connected", tipView.getText().toString());

        InputManager inputManager = (InputManager) app.getSystemService(Context.INPUT_SERVICE);
        // A keyboard is not a game controller.
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Keys")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
        // Calling the listener directly raises the change broadcast that the home screen reacts
        // to.
        InputDeviceManager.getInstance().onInputDeviceAdded(8);
        settle();
        // Only Pad counts; the keyboard with id 7 fails the gamepad and joystick source check.
        assertEquals("Controller connected: Pad", tipView.getText().toString());
    }

    @Test
    public void billingAtStartWithEmptyQueryClearsRecordedAdRemoval() throws Exception {
        // A paid flag is stored before startup, so the test sees it cleared when billing finds no
        // purchase.
        app.getSharedPreferences("cz_nes", Context.MODE_PRIVATE).edit().putBoolean(AdHelper.KEY_USER_PAID, true).commit();
        CZNesActivity home = startHome();
        assertEquals(View.GONE, home.findViewById(R.id.ad_entry).getVisibility());
        // The ad entry is hidden here too, and both the cached and the stored paid flag must read
        // false.
        assertFalse(AdHelper.getInstance().isUserPaid());
        assertFalse(app.getSharedPreferences("cz_nes", Context.MODE_PRIVATE).getBoolean(AdHelper.KEY_USER_PAID, true));
    }

    @Test
    public void billingAtStartRestoresAdFreePurchase() throws Exception {
        // The test store holds an earlier in-app purchase of the ad-free product.
        BillingClient.addTestPurchase("nes_ad_free", BillingClient.SkuType.INAPP);
        final List<String> received = new ArrayList<>();
        // Registered before startup so that the removed-ad broadcast sent while restoring is
        // captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("action_removed_ad"));
        CZNesActivity home = startHome();
        assertEquals(View.GONE, home.findViewById(R.id.ad_entry).getVisibility());
        assertEquals("[action_removed_ad]", received.toString());
        assertTrue(app.getSharedPreferences("cz_nes", Context.MODE_PRIVATE).getBoolean(AdHelper.KEY_USER_PAID, false));
    }
}
