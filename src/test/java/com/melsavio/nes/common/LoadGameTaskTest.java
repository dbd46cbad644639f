/*
 * Starts the home screen in a Chinese locale and reads the rows FeaturedManager holds after
 * loading. Letter rows (type 1) carry their letter in subtitle, and game rows are read by name_zh.
 */
package com.melsavio.nes.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.melsavio.nes.AppTestCase;
import com.melsavio.nes.CZNesActivity;
import com.melsavio.nes.bean.GameItem;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import nostalgia.appnes.R;

@Config(qualifiers = "zh-rCN")
public class LoadGameTaskTest extends AppTestCase {

    @Test
    public void chineseNamesGroupByPinyinInitialOthersByLetterOrHash() throws Exception {
        writeConfig("pkg", "Contra", "魂斗罗", "Mario", "超级马里奥", "Fire", "火凤凰", "1942", "1942",
                "Star", "★星", "zelda", "zelda");
        CZNesActivity home = startHome();
        List<String> rows = new ArrayList<>();
        for (GameItem item : FeaturedManager.getInstance().getGames()) {
            rows.add(item.type == 1 ? item.subtitle : item.name_zh);
        }
        // Chinese names group by the pinyin initial of name_zh, so 魂斗罗 sits under H after 火凤凰, not
        // under C for Contra. ★星 falls in #, 1942 gets its own 1 group, and lowercase zelda joins
        // Z.
        assertEquals("[#, ★星, 1, 1942, C, 超级马里奥, H, 火凤凰, 魂斗罗, Z, zelda]", rows.toString());
        RecyclerView list = home.findViewById(R.id.recycler_view);
        assertEquals("★星", rowText(list, 1));
    }

    @Test
    public void configFeaturedGamesBecomeFavorites() throws Exception {
        // The config is written directly so it can carry featured true, which must turn into a
        // stored favourite that is also first among the featured games.
        com.blankj.utilcode.util.FileIOUtils.writeFileFromString(new java.io.File(app.getFilesDir(), "pkg/config.json"),
                "[{\"name_en\":\"Contra\",\"name_zh\":\"魂斗罗\",\"pic\":\"c.png\",\"bin\":\"c.nes\",\"featured\":true}]");
        startHome();
        assertTrue(new FavoriteStore().isFavorite("Contra"));
        assertEquals("Contra", FeaturedManager.getInstance().getFeaturedGames().get(0).name_en);
    }

    @Test
    public void extraFolderWithoutConfigKeepsBundledGames() throws Exception {
        new java.io.File(app.getFilesDir(), "extraPkg").mkdirs();
        writeConfig("pkg", "Contra", "魂斗罗");
        startHome();
        assertEquals("Contra", FeaturedManager.getInstance().getAllGames().get(0).name_en);
    }
}
