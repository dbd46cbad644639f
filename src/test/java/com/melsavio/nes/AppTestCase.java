/*
 * Base for the Robolectric tests. Before each test it nulls every static field typed as its own
 * class in the listed classes, so the next getInstance builds a fresh object, and it resets the
 * billing client's test store. Helpers write game config files, start the home activity and wait
 * for its background work, and read a row's title.
 */
package com.melsavio.nes;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.blankj.utilcode.util.FileIOUtils;
import com.melsavio.nes.common.AdHelper;
import com.melsavio.nes.common.BillingHelper;
import com.melsavio.nes.common.FeaturedManager;
import com.melsavio.nes.common.InputDeviceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import nostalgia.appnes.AppStart;

/**
 * Each test starts with the app's singletons and the stand-in store cleared, as after a fresh
 * process start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is in the list, so receivers registered by one test get nothing
        // from the next.
        for (Class<?> type : new Class<?>[]{AdHelper.class, BillingHelper.class, FeaturedManager.class,
                InputDeviceManager.class, LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only self-typed fields are cleared; any other static state in these classes
                // survives between tests.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        BillingClient.resetTestStore();
    }

    protected static void settle() throws InterruptedException {
        AppStart.settle();
    }

    /** Writes files/DIR/config.json with games given as {name_en, name_zh} pairs. */
    protected File writeConfig(String dir, String... names) {
        // The JSON is built by hand with no escaping, so names must contain no quotes or
        // backslashes, and an odd argument count throws on names[i + 1].
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < names.length; i += 2) {
            // Example: writeConfig("pkg", "Contra", "魂斗罗") writes an array with one object whose
            // pic is p0.png and whose bin is Contra.nes; pic takes the array index, so a second
            // pair gets p2.png.
            json.append(i > 0 ? "," : "").append("{\"name_en\":\"").append(names[i]).append("\",\"name_zh\":\"")
                    .append(names[i + 1]).append("\",\"pic\":\"p").append(i).append(".png\",\"bin\":\"")
                    .append(names[i]).append(".nes\"}");
        }
        File config = new File(app.getFilesDir(), dir + "/config.json");
        FileIOUtils.writeFileFromString(config, json.append("]").toString());
        return config;
    }

    protected CZNesActivity startHome() throws InterruptedException {
        // setup takes the activity through create, start and resume, and settle then waits for its
        // asynchronous loading.
        CZNesActivity home = Robolectric.buildActivity(CZNesActivity.class).setup().get();
        settle();
        return home;
    }

    protected static String rowText(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(nostalgia.appnes.R.id.text_title)).getText().toString();
    }
}
