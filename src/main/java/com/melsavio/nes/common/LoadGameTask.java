/*
 * Builds the game catalogue on a background thread from two JSON configs: the bundled package
 * under files/pkg and the imported games under files/extraPkg. Each loader marks its items as game
 * rows and records items flagged featured as favorites. groupAndSave then puts all games into
 * buckets by an uppercase first-character key, sorts each bucket and the keys, and hands the
 * ordered map to FeaturedManager, which saves it and runs refreshFeatured. The paths are static
 * fields set by the constructor, and the locale at construction decides whether Chinese or English
 * names are used for grouping and sorting. Any exception is printed and swallowed, and the steps
 * after it are skipped.
 */
package com.melsavio.nes.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.melsavio.nes.bean.GameItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoadGameTask extends AsyncTask {
    private static final String TAG = "LoadGameTask";
    private static final String FIRST_LAUNCH_FLAG_KEY = "SP_FIRST_LAUNCH_FLAG";

    private static String pkgDir;
    private static String pkgConfigPath;
    private static String extraPkgDir;
    private static String extraConfigPath;

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private boolean isChinese;

    public LoadGameTask(Context context) {
        // The application context is kept so the task does not hold on to the caller's context.
        this.context = context.getApplicationContext();

        pkgDir = this.context.getFilesDir().getAbsolutePath() + File.separator + "pkg";
        pkgConfigPath = pkgDir + File.separator + "config.json";

        extraPkgDir = this.context.getFilesDir().getAbsolutePath() + File.separator + "extraPkg";
        extraConfigPath = extraPkgDir + File.separator + "config.json";

        isChinese = this.context.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("CN");
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Log.i(TAG, "LoadGameTask doInBackground");
        try {
            List<GameItem> items = new ArrayList<>();
            // Either config may be missing, and a missing one adds no games. With neither present,
            // an empty catalogue is still grouped and saved.
            if (FileUtils.isFileExists(pkgConfigPath)) {
                items.addAll(loadPkgGames());
            }
            if (FileUtils.isFileExists(extraConfigPath)) {
                items.addAll(loadExtraGames());
            }
            // Written even when both configs are absent, as long as no earlier step threw.
            SPUtils.getInstance().put(FIRST_LAUNCH_FLAG_KEY, true);
            groupAndSave(items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    private List<GameItem> loadPkgGames() {
        Gson gson = new Gson();
        List<GameItem> items = gson.fromJson(FileIOUtils.readFile2String(pkgConfigPath), new TypeToken<List<GameItem>>() {
        }.getType());

        // Config paths are relative to the package directory, so a pic of "a.png" becomes
        // <files>/pkg/a.png. bin is prefixed the same way.
        for (int i = 0; i < items.size(); i++) {
            GameItem item = items.get(i);
            item.type = 2;
            item.pic = pkgDir + File.separator + item.pic;
            item.bin = pkgDir + File.separator + item.bin;
        }
        FavoriteStore store = new FavoriteStore();
        for (int j = 0; j < items.size(); ++j) {
            GameItem item = items.get(j);
            // Featured flags in the config seed FavoriteStore, keyed by English name.
            if (item.featured) {
                store.addFavorite(item.name_en);
            }
        }

        return items;
    }

    private List<GameItem> loadExtraGames() {
        Gson gson = new Gson();
        List<GameItem> items = gson.fromJson(FileIOUtils.readFile2String(extraConfigPath), new TypeToken<List<GameItem>>() {
        }.getType());

        for (int i = 0; i < items.size(); i++) {
            GameItem item = items.get(i);
            // Imported games have no cover file, so pic is cleared. bin is left as stored because
            // importNesFiles already writes absolute paths.
            item.pic = "";
            item.type = 2;
        }

        FavoriteStore store = new FavoriteStore();
        for (int j = 0; j < items.size(); ++j) {
            GameItem item = items.get(j);
            // importNesFiles writes every entry with featured set, so all imported games are added
            // as favorites here.
            if (item.featured) {
                store.addFavorite(item.name_en);
            }
        }

        return items;
    }

    private SparseArray<List<GameItem>> groupAndSave(List<GameItem> games) {
        Map<String, List<GameItem>> groupMap = new HashMap<>();

        for (int i = 0; i < games.size(); i++) {
            GameItem item = games.get(i);
            String first;
            // The key starts as the first character of the active-language name, or "#" for an
            // empty name. A Chinese character is replaced by the first letter of its first pinyin
            // reading. A character with no pinyin is kept if it is a letter or digit and otherwise
            // becomes "#". After upper-casing, "contra" gives "C", "3d" gives "3" and "[x]" gives
            // "#".
            if (isChinese) {
                first = item.name_zh.length() > 0 ? item.name_zh.substring(0, 1) : "#";
            } else {
                first = item.name_en.length() > 0 ? item.name_en.substring(0, 1) : "#";
            }
            String[] array = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(first.charAt(0));
            if (array != null && array.length > 0 && array[0].length() > 0) {
                first = array[0].substring(0, 1);
            } else {
                if (!Character.isLetterOrDigit(first.charAt(0))) {
                    first = "#";
                }
            }
            first = first.toUpperCase();

            addToGroup(groupMap, first, item);
        }

        List<List<GameItem>> dataList = new ArrayList<>(groupMap.values());

        for (int i = 0; i < dataList.size(); i++) {
            // Names within a bucket compare by UTF-16 code unit, so "Contra" sorts before "castle"
            // because 'C' is lower than 'c'.
            Collections.sort(dataList.get(i), new Comparator<GameItem>() {
                @Override
                public int compare(GameItem game, GameItem t1) {
                    return compareItems(game, t1);
                }

                public int compareItems(GameItem game, GameItem t1) {
                    if (isChinese) {
                        return game.name_zh.compareTo(t1.name_zh);
                    } else {
                        return game.name_en.compareTo(t1.name_en);
                    }
                }
            });
        }

        List<String> alphabetList = new ArrayList<>(groupMap.keySet());
        // Keys also sort by code unit, so "#" comes before digits and digits come before letters.
        // The LinkedHashMap below keeps that order for FeaturedManager.
        Collections.sort(alphabetList);

        Map<String, List<GameItem>> resMap = new LinkedHashMap<>();
        for (int i = 0; i < alphabetList.size(); i++) {
            String key = alphabetList.get(i);
            resMap.put(key, groupMap.get(key));
        }

        // The order matters: the ordered map is set first, then saved, and only then does
        // refreshFeatured run.
        FeaturedManager.getInstance().setGames(resMap);
        FeaturedManager.getInstance().saveGames(context);
        FeaturedManager.getInstance().refreshFeatured(context);

        return null;
    }

    /**
     * Creates a bucket the first time a key is seen and appends items in input order. Sorting
     * happens afterwards.
     */
    private void addToGroup(Map<String, List<GameItem>> groupMap, String key, GameItem item) {
        List<GameItem> list = groupMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
            groupMap.put(key, list);
        }

        list.add(item);
    }
}
