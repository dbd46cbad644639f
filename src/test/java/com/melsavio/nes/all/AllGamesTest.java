/*
 * Drives the home screen in Robolectric against an eleven-game library and checks the all-games
 * list, the quick index bar, search, favourite stars, the featured tab, game launch and rotation.
 * Each test builds the library with writeConfig and starts home, then acts on views and calls
 * settle so queued work finishes before it asserts. Rows are reached by adapter position, so the
 * expected positions follow the list's order of letter rows followed by their game rows.
 */
package com.melsavio.nes.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.nes.AppTestCase;
import com.melsavio.nes.CZNesActivity;
import com.melsavio.nes.common.FavoriteStore;
import com.melsavio.nes.widget.QuickIndexBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import nostalgia.appnes.NesEmulatorActivity;
import nostalgia.appnes.R;
import nostalgia.framework.ui.gamegallery.GameDescription;

/**
 * Native graphics mode gives the decoded PNG and the drawn covers real pixel values for pixel() to
 * read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllGamesTest extends AppTestCase {

    /**
     * After the folder name, the arguments are pairs of English and Chinese names. The eleven
     * games fall into nine letter groups (A, B, C, D, E, K, M, T, Z), so the full list has 20
     * rows.
     */
    private CZNesActivity startWithLibrary() throws Exception {
        writeConfig("pkg", "Contra", "魂斗罗", "Castlevania", "恶魔城", "Arkanoid", "打砖块", "Bomberman", "炸弹人",
                "Double Dragon", "双截龙", "Excitebike", "越野机车", "Kung Fu", "功夫", "Mega Man", "洛克人",
                "Metroid", "银河战士", "Tetris", "俄罗斯方块", "Zelda", "塞尔达");
        return startHome();
    }

    private static RecyclerView list(CZNesActivity home) {
        return home.findViewById(R.id.recycler_view);
    }

    /**
     * The cast assumes the cover is a BitmapDrawable, so a cover of any other drawable type throws
     * ClassCastException here.
     */
    private static int pixel(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(1, 1);
    }

    @Test
    public void listShowsLetterRowsAndGameRowsWithCoverOrPlaceholder() throws Exception {
        // The cover is written before home starts so it is on disk when rows bind; the test
        // expects pkg/p4.png to show in Arkanoid's row.
        Bitmap cover = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        new File(app.getFilesDir(), "pkg").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "pkg/p4.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new FavoriteStore().addFavorite("Arkanoid");
        RecyclerView list = list(startWithLibrary());
        // Extra settle rounds give cover loading more passes to finish before any pixels are read.
        for (int i = 0; i < 10; i++) {
            settle();
        }
        assertEquals("A", rowText(list, 0));
        assertEquals("Arkanoid", rowText(list, 1));
        assertEquals("B", rowText(list, 2));
        assertEquals("Bomberman", rowText(list, 3));
        View arkanoid = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, arkanoid.findViewById(R.id.image_star).getVisibility());
        assertEquals(View.INVISIBLE, arkanoid.findViewById(R.id.image_no_star).getVisibility());
        View bomberman = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(View.INVISIBLE, bomberman.findViewById(R.id.image_star).getVisibility());
        // Arkanoid must show the red PNG and Bomberman a fixed non-red fill, so a cover on the
        // wrong row fails either check.
        assertEquals(Color.RED, pixel((ImageView) arkanoid.findViewById(R.id.image_cover)));
        assertEquals(0xffeff3f7, pixel((ImageView) bomberman.findViewById(R.id.image_cover)));
    }

    @Test
    public void indexBarScrollsToLetterAndStarToTop() throws Exception {
        CZNesActivity home = startWithLibrary();
        QuickIndexBar bar = home.findViewById(R.id.quick_index_bar);
        LinearLayoutManager layoutManager = (LinearLayoutManager) list(home).getLayoutManager();
        // The bar has 28 equal cells, ☆ and # and then A to Z, so cell k is letter 'A' + k - 2:
        // 19.5 gives R and 14.5 gives M. The half cell keeps y off a boundary.
        float cell = bar.getHeight() / 28f;
        touch(bar, MotionEvent.ACTION_DOWN, cell * 19.5f);  // "R": no such group, no scroll
        settle();
        assertEquals(0, layoutManager.findFirstVisibleItemPosition());
        touch(bar, MotionEvent.ACTION_MOVE, cell * 14.5f);  // "M"
        settle();
        // M holds Mega Man and Metroid, and the first visible row must be the M header itself, not
        // one of its games.
        assertEquals("M", rowText(list(home), layoutManager.findFirstVisibleItemPosition()));
        touch(bar, MotionEvent.ACTION_DOWN, cell * 0.5f);  // "☆"
        settle();
        assertEquals(0, layoutManager.findFirstVisibleItemPosition());
    }

    private static void touch(View view, int action, float y) {
        // The event has down time and event time 0 and x 5; dispatchTouchEvent sends it through
        // the view's normal touch dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
    }

    @Test
    public void searchShowsMatchesOrEmptyViewAndDeleteRestoresList() throws Exception {
        CZNesActivity home = startWithLibrary();
        RecyclerView list = list(home);
        CZAllAdapter adapter = (CZAllAdapter) list.getAdapter();
        EditText search = home.findViewById(R.id.edit_search);
        View delete = home.findViewById(R.id.image_delete);
        // The mixed case checks that matching ignores case. Only Metroid contains met, and no
        // letter header is added for it.
        search.setText("mEt");
        settle();
        assertEquals(1, adapter.getData().size());
        assertEquals("Metroid", rowText(list, 0));
        assertEquals(View.VISIBLE, delete.getVisibility());
        search.setText("xyz");
        settle();
        assertTrue(adapter.getData().isEmpty());
        // Data is empty, yet position 0 still has a row: a TextView holding the empty message.
        assertEquals("No matching games",
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        // Clearing through the delete icon brings back all 20 rows, letter rows included, and
        // hides the icon.
        delete.performClick();
        settle();
        assertEquals(20, adapter.getData().size());
        assertEquals(View.INVISIBLE, delete.getVisibility());
    }

    @Test
    public void starTogglesFavoriteRefreshesFeaturedAndSurvivesRestart() throws Exception {
        CZNesActivity home = startWithLibrary();
        // The featured tab is the first fragment, and its view is itself a RecyclerView that uses
        // a CZAllAdapter.
        RecyclerView featured = (RecyclerView) home.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(0, ((CZAllAdapter) featured.getAdapter()).getData().size());
        View row = list(home).findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.layout_star).performClick();
        settle();
        assertTrue(new FavoriteStore().isFavorite("Arkanoid"));
        assertEquals(View.VISIBLE, list(home).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.image_star).getVisibility());
        assertEquals(1, ((CZAllAdapter) featured.getAdapter()).getData().size());
        assertEquals("Arkanoid", rowText(featured, 0));

        // The second start must read the star back from FavoriteStore. Clicking it again removes
        // the favourite.
        CZNesActivity again = startHome();
        View restarted = list(again).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.image_star).getVisibility());
        restarted.findViewById(R.id.layout_star).performClick();
        settle();
        assertFalse(new FavoriteStore().isFavorite("Arkanoid"));
    }

    @Test
    public void tappingGameShowsInterstitialThenLaunchesEmulator() throws Exception {
        CZNesActivity home = startWithLibrary();
        ShadowLog.clear();
        list(home).findViewHolderForAdapterPosition(1).itemView.performClick();
        // There is no settle after the click, so both the ad log and the emulator intent must come
        // out of the click itself.
        assertTrue(ShadowLog.getLogsForTag("AdHelper").get(0).msg.contains("onAdOpened"));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NesEmulatorActivity.class.getName(), intent.getComponent().getClassName());
        GameDescription game = (GameDescription) intent.getSerializableExtra("game");
        assertEquals("Arkanoid", game.name);
        assertEquals("打砖块", game.name_zh);
        assertEquals(new File(app.getFilesDir(), "pkg/Arkanoid.nes").getPath(), game.path);
        assertTrue(game.lastGameTime > 0);
        assertEquals(0, intent.getIntExtra("slot", -1));
        assertTrue(intent.getBooleanExtra("fromGallery", false));
        // Building the emulator from the same intent checks that it reads the game extra. Its
        // content view is expected to be a TextView that starts with the game name.
        NesEmulatorActivity emulator = Robolectric.buildActivity(NesEmulatorActivity.class, intent).setup().get();
        assertTrue(((TextView) shadowOf(emulator).getContentView()).getText().toString().startsWith("Arkanoid\n"));
    }

    @Test
    public void featuredTabShowsFavoritesAndTapLaunchesGame() throws Exception {
        new FavoriteStore().addFavorite("Tetris");
        CZNesActivity home = startWithLibrary();
        RecyclerView featured = (RecyclerView) home.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(1, featured.getAdapter().getItemCount());
        featured.findViewHolderForAdapterPosition(0).itemView.performClick();
        GameDescription game = (GameDescription) shadowOf(home).getNextStartedActivity().getSerializableExtra("game");
        assertEquals("Tetris", game.name);
    }

    @Test
    public void rotationSetsIndexBarMarginsFromResources() throws Exception {
        writeConfig("pkg", "Contra", "魂斗罗");
        // The controller is built here and kept so configurationChange can be called on it.
        ActivityController<CZNesActivity> controller = Robolectric.buildActivity(CZNesActivity.class).setup();
        settle();
        View wrapper = controller.get().findViewById(R.id.quick_index_bar_wrapper);
        // wrapper was found before both changes, so these checks hold only if the activity updates
        // that same view rather than being recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(2, ((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).topMargin);
        assertEquals(0, wrapper.getPaddingBottom());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(8, ((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).bottomMargin);
        assertEquals(72, wrapper.getPaddingBottom());
    }
}
