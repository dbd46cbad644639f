/*
 * Matches a query as a case-insensitive substring of game names. The matches go to the callback
 * synchronously, before search returns.
 */
package com.melsavio.nes.common;

import com.melsavio.nes.bean.GameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the games whose English or Chinese name contains the query, ignoring case.
 */
public class GameSearcher {

    public interface SearchCallback {
        void onSearchResult(List<GameItem> results);
    }

    public void search(String query, List<GameItem> games, SearchCallback callback) {
        // query must be non-null; an empty query matches every game whose English or Chinese name
        // is non-null.
        String key = query.toLowerCase();
        List<GameItem> results = new ArrayList<>();
        // A null list makes the callback receive an empty result; subtitle rows are skipped by the
        // type check.
        if (games != null) {
            for (GameItem item : games) {
                if (item.type == 2 && (contains(item.name_en, key) || contains(item.name_zh, key))) {
                    results.add(item);
                }
            }
        }
        callback.onSearchResult(results);
    }

    private boolean contains(String name, String key) {
        return name != null && name.toLowerCase().contains(key);
    }
}
