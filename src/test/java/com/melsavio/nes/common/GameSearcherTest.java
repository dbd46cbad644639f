/*
 * Checks GameSearcher's matching through a callback that appends each result's English name and
 * then a | marker. Empty results and result order both show in the one list.
 */
package com.melsavio.nes.common;

import static org.junit.Assert.assertEquals;

import com.melsavio.nes.bean.GameItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameSearcherTest {
    private final List<String> found = new ArrayList<>();

    private static GameItem item(int type, String en, String zh) {
        GameItem item = new GameItem();
        item.type = type;
        item.name_en = en;
        item.name_zh = zh;
        return item;
    }

    private void search(String query, List<GameItem> games) {
        new GameSearcher().search(query, games, new GameSearcher.SearchCallback() {
            @Override
            public void onSearchResult(List<GameItem> results) {
                for (GameItem item : results) {
                    found.add(item.name_en);
                }
                found.add("|");
            }
        });
    }

    @Test
    public void matchesEitherNameIgnoringCaseAndSkipsLetterRows() {
        // C matches the type 1 letter row, but that row is skipped. A null Chinese name is
        // tolerated, and a null list still triggers a callback with no results.
        List<GameItem> games = Arrays.asList(item(1, "C", "C"), item(2, "Contra", "魂斗罗"),
                item(2, "Double Dragon", null), item(2, "Tetris", "俄罗斯方块"));
        search("c", games);
        search("dRAG", games);
        search("斗", games);
        search("x", games);
        search("c", null);
        assertEquals("[Contra, |, Double Dragon, |, Contra, |, |, |]", found.toString());
    }
}
