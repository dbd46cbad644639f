/*
 * Covers adding games: the storage permission prompt, copying ROMs that a fake media provider
 * lists, and installing .nespkg archives from Downloads. Media answers queries from the static
 * media list, and download() builds the archive the scan is expected to find. scan() opens
 * ScanNesActivity and returns its result text after settle. The outcome is read from
 * FeaturedManager and from files in the app's files folder.
 */
package com.melsavio.nes.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.blankj.utilcode.util.FileIOUtils;
import com.melsavio.nes.AppTestCase;
import com.melsavio.nes.CZNesActivity;
import com.melsavio.nes.bean.GameItem;
import com.melsavio.nes.common.FeaturedManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nostalgia.appnes.R;

public class ScanNesActivityTest extends AppTestCase {
    /**
     * The list is static so the provider instance that Robolectric creates can read what the test
     * fills in.
     */
    static final List<String> media = new ArrayList<>();

    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_size"});
            for (int i = 0; i < media.size(); i++) {
                cursor.addRow(new Object[]{i + 1, media.get(i), 16});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private String scan() throws Exception {
        ScanNesActivity scan = Robolectric.buildActivity(ScanNesActivity.class).setup().get();
        settle();
        return ((TextView) scan.findViewById(R.id.text_scan_result)).getText().toString();
    }

    /** Puts a .nespkg in Downloads holding pkg/version.json, pkg/config.json and one game. */
    private void download(String timestamp, String game, String extraEntry) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // Each call writes to the same games.nespkg and replaces the previous archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "games.nespkg")))) {
            String[] entries = {"pkg/version.json", "{\"timestamp\":\"" + timestamp + "\"}",
                    "pkg/config.json", "[{\"name_en\":\"" + game + "\",\"name_zh\":\"" + game
                    + "\",\"pic\":\"a.png\",\"bin\":\"" + game + ".nes\"}]", "pkg/" + game + ".nes", "rom",
                    extraEntry, "x"};
            // Entries are name and content pairs. A null extraEntry stops the loop before the last
            // pair, so only three entries are written; a non-null one adds that entry with content
            // x.
            for (int i = 0; i < entries.length && entries[i] != null; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
    }

    private String pkgConfig() {
        return FileIOUtils.readFile2String(new File(app.getFilesDir(), "pkg/config.json"));
    }

    @Test
    public void addRomAsksForPermissionAndScanButtonOpensScanWhenGranted() throws Exception {
        CZNesActivity home = startHome();
        home.findViewById(R.id.layout_add_nes_rom).performClick();
        settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Only the system permission dialog is started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());

        writeConfig("pkg", "Contra", "魂斗罗");
        // With the permission granted, the restarted home can open ScanNesActivity straight from
        // the scan button.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = startHome();
        home.findViewById(R.id.image_float_scan).performClick();
        settle();
        assertEquals(ScanNesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanCopiesMediaRomsCountsThemAndReloadsLibrary() throws Exception {
        File sdcard = new File(app.getCacheDir(), "sdcard");
        media.clear();
        for (String name : new String[]{"Contra.nes", "Zelda.nes"}) {
            File rom = new File(sdcard, name);
            FileIOUtils.writeFileFromString(rom, "rom " + name);
            media.add(rom.getPath());
        }
        // The provider is registered under the media authority, which MediaStore content URIs use,
        // so the scan's queries reach it.
        Robolectric.buildContentProvider(Media.class).create("media");

        // Each listed file must be copied into extraPkg under its file name, with .nes kept in
        // name_en. bin must point at the copy, and extraPkg/config.json must list that path.
        assertEquals("2 games in your library", scan());
        String config = FileIOUtils.readFile2String(new File(app.getFilesDir(), "extraPkg/config.json"));
        List<String> names = new ArrayList<>();
        for (GameItem game : FeaturedManager.getInstance().getAllGames()) {
            File copy = new File(app.getFilesDir(), "extraPkg/" + game.name_en);
            assertEquals(copy.getPath(), game.bin);
            assertEquals("rom " + game.name_en, FileIOUtils.readFile2String(copy));
            assertTrue(config.contains(copy.getPath()));
            names.add(game.name_en);
        }
        assertEquals("[Contra.nes, Zelda.nes]", names.toString());
    }

    @Test
    public void packageInstallsThenOnlyNewerVersionReplacesIt() throws Exception {
        download("100", "Contra", null);
        assertEquals("1 games in your library", scan());
        assertTrue(pkgConfig().contains("Contra"));
        assertTrue(new File(app.getFilesDir(), "pkg/Contra.nes").exists());

        // 200 is newer than the installed 100, so Zelda replaces Contra; if Contra had stayed, it
        // would sort first.
        download("200", "Zelda", null);
        scan();
        assertTrue(pkgConfig().contains("Zelda"));
        assertEquals("Zelda", FeaturedManager.getInstance().getAllGames().get(0).name_en);

        // 150 is older than the installed 200, so Mario's package is not unpacked.
        download("150", "Mario", null);
        scan();
        assertTrue(pkgConfig().contains("Zelda"));
        assertFalse(new File(app.getFilesDir(), "pkg/Mario.nes").exists());
    }

    @Test
    public void packageWithEntryOutsideTargetIsRefused() throws Exception {
        // The entry climbs two folders above pkg. Unpacked under files, it would reach the folder
        // above files; under files/tmp, it would reach files. pkg must not exist either, so the
        // whole archive is refused.
        download("100", "Contra", "pkg/../../evil.txt");
        scan();
        File files = app.getFilesDir();
        assertFalse(new File(files, "pkg").exists());
        assertFalse(new File(files, "evil.txt").exists());
        assertFalse(new File(files.getParentFile(), "evil.txt").exists());
        assertFalse(new File(files, "tmp/evil.txt").exists());
    }
}
