/*
 * Marks a game as a favorite by storing true under its name in a private preferences file, and
 * unmarks it by deleting that key.
 */
package com.melsavio.nes.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

/**
 * Favorite games by English name, kept in the app's shared preferences.
 */
public class FavoriteStore {
    private SharedPreferences prefs = Utils.getApp().getSharedPreferences("favorites", Context.MODE_PRIVATE);

    public boolean isFavorite(String name) {
        return prefs.getBoolean(name, false);
    }

    public void addFavorite(String name) {
        // commit writes synchronously, so an isFavorite call right after sees the change.
        prefs.edit().putBoolean(name, true).commit();
    }

    public void removeFavorite(String name) {
        prefs.edit().remove(name).commit();
    }
}
