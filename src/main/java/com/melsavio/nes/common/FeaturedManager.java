/*
 * Keeps one process-wide copy of the game library and flattens the grouped games into subtitle and
 * game rows. saveGames writes that list to games.json; refreshFeatured derives the featured list
 * from the favorites store. Each of the two announces its change with a local broadcast.
 * getAllGames and refreshFeatured see no games until setGames has run.
 */
package com.melsavio.nes.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.blankj.utilcode.util.FileIOUtils;
import com.google.gson.Gson;
import com.melsavio.nes.bean.GameItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the game library: a flat list with a subtitle row before each letter's games, and the
 * featured games taken from it.
 */
public class FeaturedManager {
    /**
     * Receivers must filter on these exact strings, sent by saveGames and refreshFeatured.
     */
    public static final String ACTION_ALL_DATA_CHANDED = "ACTION_ALL_DATA_CHANDED";
    public static final String ACTION_FEATURED_DATA_CHANDED = "ACTION_FEATURED_DATA_CHANDED";

    private static FeaturedManager instance;

    private List<GameItem> games;
    /**
     * Starts empty rather than null, so callers can iterate it before the first refreshFeatured.
     */
    private List<GameItem> featuredGames = new ArrayList<>();

    public static synchronized FeaturedManager getInstance() {
        if (instance == null) {
            instance = new FeaturedManager();
        }
        return instance;
    }

    /**
     * The groups are kept in the map's order, each as a type-1 row holding the letter followed by
     * that letter's games.
     */
    public void setGames(Map<String, List<GameItem>> groups) {
        List<GameItem> list = new ArrayList<>();
        for (Map.Entry<String, List<GameItem>> entry : groups.entrySet()) {
            GameItem subtitle = new GameItem();
            subtitle.type = 1;
            subtitle.subtitle = entry.getKey();
            list.add(subtitle);
            // Example: a map yielding C to [Castlevania, Contra] and then B to [Battle City] gives
            // the rows C, Castlevania, Contra, B, Battle City; a subtitle row carries only its
            // type and the key.
            list.addAll(entry.getValue());
        }
        games = list;
    }

    /**
     * Null until the first load.
     */
    public List<GameItem> getGames() {
        return games;
    }

    public List<GameItem> getAllGames() {
        List<GameItem> list = new ArrayList<>();
        if (games != null) {
            for (GameItem item : games) {
                // Only type 2 rows are kept, so subtitles drop out; each call returns a fresh
                // list, which is empty before the first load.
                if (item.type == 2) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public List<GameItem> getFeaturedGames() {
        return featuredGames;
    }

    public void saveGames(Context context) {
        FileIOUtils.writeFileFromString(new File(context.getFilesDir(), "games.json"), new Gson().toJson(games));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ALL_DATA_CHANDED));
    }

    public void refreshFeatured(Context context) {
        FavoriteStore store = new FavoriteStore();
        List<GameItem> list = new ArrayList<>();
        for (GameItem item : getAllGames()) {
            // The flag is written onto the shared GameItem objects, so every list holding them
            // sees the new value.
            item.featured = store.isFavorite(item.name_en);
            if (item.featured) {
                list.add(item);
            }
        }
        featuredGames = list;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_FEATURED_DATA_CHANDED));
    }
}
