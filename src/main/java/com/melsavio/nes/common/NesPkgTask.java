/*
 * Imports games found on external storage, on a background thread. scanForPackages collects .nes
 * and .nespkg paths from MediaStore and .nespkg files from the Downloads folder, and
 * importNesFiles copies the .nes files into files/extraPkg and rewrites its config. If a package
 * was found, only the first one is unpacked into files/tmp and its version is compared with the
 * installed one. games.zip is replaced and the source package removed as needed, and games.zip is
 * unpacked into the files directory whenever files/pkg is missing. The game count is computed even
 * after an I/O failure, and onPostExecute notifies the listener when all of this is done. All
 * paths are static fields reset by each constructor call.
 */
package com.melsavio.nes.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.ZipUtils;
import com.melsavio.nes.bean.GameItem;
import com.melsavio.nes.bean.VersionInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NesPkgTask extends AsyncTask {
    public interface OnCompleteListener {
        void onComplete();
    }

    private static final String TAG = "NesPkgTask";
    private static final String ZIP_NAME = "games.zip";

    private static String zipPath;
    private static String pkgDir;
    private static String tmpDir;
    private static String tmpVersionPath;
    private static String pkgConfigPath;
    private static String pkgVersionPath;
    private static String extraPkgDir;
    private static String extraConfigPath;

    /**
     * Filled by scanForPackages and read by the later steps of the same run. An AsyncTask executes
     * only once, so these lists are never reset.
     */
    private List<String> nesFiles = new ArrayList<>();
    private List<String> nespkgFiles = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Set by countGames at the end of doInBackground. Read it through getGameCount once the
     * listener fires.
     */
    private int gameCount;
    private OnCompleteListener listener;

    public NesPkgTask(Context context) {
        this.context = context.getApplicationContext();

        zipPath = this.context.getFilesDir().getAbsolutePath() + File.separator + ZIP_NAME;
        pkgDir = this.context.getFilesDir().getAbsolutePath() + File.separator + "pkg";
        tmpDir = this.context.getFilesDir().getAbsolutePath() + File.separator + "tmp";
        tmpVersionPath = tmpDir + File.separator + "pkg" + File.separator + "version.json";
        pkgConfigPath = pkgDir + File.separator + "config.json";
        pkgVersionPath = pkgDir + File.separator + "version.json";
        extraPkgDir = this.context.getFilesDir().getAbsolutePath() + File.separator + "extraPkg";
        extraConfigPath = extraPkgDir + File.separator + "config.json";
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Log.i(TAG, "NesPkgTask doInBackground");
        try {
            scanForPackages();

            importNesFiles();

            // With no package found, the bundled files are left untouched and only loose .nes
            // files are imported.
            if (nespkgFiles.size() != 0) {
                extractTmpPackage();

                applyVersionUpdate();

                // This is true right after applyVersionUpdate installs a new games.zip, because it
                // deletes files/pkg at the same time. It is also true whenever pkg is missing for
                // any other reason.
                if (FileUtils.isFileExists(zipPath) && !FileUtils.isFileExists(pkgDir)) {
                    // A rejected entry throws here, so the unzip is skipped.
                    checkZipEntries(zipPath, this.context.getFilesDir().getAbsolutePath());
                    ZipUtils.unzipFile(zipPath, this.context.getFilesDir().getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs outside the try, so the count reflects whichever configs exist even if extraction
        // failed.
        countGames();

        return null;
    }

    private void countGames() {
        gameCount = 0;
        Gson gson = new Gson();
        if (FileUtils.isFileExists(pkgConfigPath)) {
            List<GameItem> items = gson.fromJson(FileIOUtils.readFile2String(pkgConfigPath), new TypeToken<List<GameItem>>() {
            }.getType());
            // Adds up the entries of both configs. A missing config adds nothing.
            gameCount += items.size();
        }
        if (FileUtils.isFileExists(extraConfigPath)) {
            List<GameItem> items = gson.fromJson(FileIOUtils.readFile2String(extraConfigPath), new TypeToken<List<GameItem>>() {
            }.getType());
            gameCount += items.size();
        }
    }

    private void importNesFiles() {
        //新建extraPkg目录
        FileUtils.createOrExistsDir(extraPkgDir);

        List<GameItem> exGames = new ArrayList<>();
        // Previously imported games are reloaded so the rewritten config keeps them alongside
        // newly found files.
        if (FileUtils.isFileExists(extraConfigPath)) {
            exGames.addAll(new Gson().fromJson(FileIOUtils.readFile2String(extraConfigPath), new TypeToken<List<GameItem>>() {
            }.getType()));
        }

        //拷贝数据到extraPkg
        Map<String, String> binMap = new HashMap<>();

        // The map is keyed by file name, so a repeated name collapses to one entry. For a repeated
        // name, the path from the existing config wins because it is put last. For example, a
        // found /sdcard/a.nes is copied to extraPkg/a.nes and recorded under "a.nes".
        for (int i = 0; i < nesFiles.size(); ++i) {
            File src = new File(nesFiles.get(i));
            File dst = new File(extraPkgDir, src.getName());
            FileUtils.copy(src, dst);
            binMap.put(dst.getName(), dst.getAbsolutePath());
        }

        for (int i = 0; i < exGames.size(); i++) {
            File file = new File(exGames.get(i).bin);
            binMap.put(file.getName(), file.getAbsolutePath());
        }

        // The old config is deleted and rebuilt from the merged map. Entry order follows HashMap
        // iteration, not the order in which files were found.
        FileUtils.delete(extraConfigPath);

        List<GameItem> extraGames = new ArrayList<>();
        List<String> binNames = new ArrayList<>(binMap.keySet());
        for (int i = 0; i < binNames.size(); ++i) {
            GameItem item = new GameItem();
            // Every imported game is marked featured and uses its file name as both its English
            // and Chinese name.
            item.featured = true;
            item.type = 2;
            item.name_en = binNames.get(i);
            item.name_zh = binNames.get(i);
            item.bin = binMap.get(binNames.get(i));
            extraGames.add(item);
        }
        Gson gson = new Gson();
        String gameJson = gson.toJson(extraGames);
        FileIOUtils.writeFileFromString(extraConfigPath, gameJson);
    }

    private void scanForPackages() {
        // query scan medias about .nes and .nespkg
        String[] projection = new String[] { MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE };
        Uri uri = Uri.parse("content://media/external/file");
        // The query returns rows for both patterns. The extension checks below put each path into
        // the matching list and drop any other path.
        Cursor cursor = context.getContentResolver().query(uri, projection, MediaStore.Files.FileColumns.DATA
                + " like ? " + "or " + MediaStore.Files.FileColumns.DATA + " like?", new String[]{"%.nes", "%.nespkg"},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int dataColIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            do {
                String path = cursor.getString(dataColIdx);
                if ("nes".equals(FileUtils.getFileExtension(path))) {
                    nesFiles.add(path);
                }
                if ("nespkg".equals(FileUtils.getFileExtension(path))) {
                    nespkgFiles.add(path);
                }
                LogUtils.i(TAG, "Scan target: " + path);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // also pick up .nespkg files from the Downloads folder
        File watchDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // Adds Downloads packages the media index did not list, skipping paths already collected
        // so no file is queued twice.
        if (watchDir.exists() && watchDir.isDirectory()) {
            for (int i = 0; i < watchDir.list().length; i++) {
                File file = watchDir.listFiles()[i];
                if (FileUtils.getFileExtension(file).equals("nespkg") && !nespkgFiles.contains(file.getAbsolutePath
                        ())) {
                    nespkgFiles.add(file.getAbsolutePath());
                }
            }
        }
    }

    private void extractTmpPackage() throws IOException {
        // The tmp directory is wiped first so files left by an earlier package cannot mix with
        // this one.
        FileUtils.delete(tmpDir);
        FileUtils.createOrExistsDir(tmpDir);
        //直接取列表中第一个.nespkg files
        try {
            if (FileUtils.isFileExists(nespkgFiles.get(0))) {
                // The entries are checked before anything is written. A rejected package throws,
                // and the rethrow makes doInBackground skip the version step and the unzip.
                checkZipEntries(nespkgFiles.get(0), tmpDir);
                ZipUtils.unzipFile(nespkgFiles.get(0), tmpDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static void checkZipEntries(String zipFilePath, String destDirPath) throws IOException {
        // Rejects any entry whose canonical path leaves the destination. With destination
        // /files/tmp, "pkg/version.json" resolves under /files/tmp/ and passes, while "../x"
        // resolves to /files/x and throws. The separator is appended before the prefix test so
        // that a sibling such as /files/tmp2 is not treated as inside /files/tmp.
        String destPath = new File(destDirPath).getCanonicalPath();
        ZipFile zipFile = new ZipFile(zipFilePath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                String entryPath = new File(destDirPath, name).getCanonicalPath();
                if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + name);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    public int getGameCount() {
        return gameCount;
    }

    private void applyVersionUpdate() {
        File pkgVersionFile = new File(pkgVersionPath);
        File tmpVersionFile = new File(tmpVersionPath);

        // A comparison needs both version files. Timestamps are parsed as longs. With an installed
        // 100 and a new 200, the old zip and pkg are deleted and the package is copied in as
        // games.zip; an equal or lower timestamp keeps the installed files. Either way, tmp is
        // cleared in this branch.
        if (pkgVersionFile.exists() && pkgVersionFile.isFile() && tmpVersionFile.exists() && tmpVersionFile.isFile()) {
            Gson gson = new Gson();
            VersionInfo pkgVersionInfo = gson.fromJson(FileIOUtils.readFile2String(pkgVersionPath), VersionInfo.class);
            VersionInfo tmpVersionInfo = gson.fromJson(FileIOUtils.readFile2String(tmpVersionPath), VersionInfo.class);
            long pkgVersion = Long.parseLong(pkgVersionInfo.timestamp);
            long tmpVersion = Long.parseLong(tmpVersionInfo.timestamp);
            // 更新zip
            if (pkgVersion < tmpVersion) {
                FileUtils.delete(zipPath);
                FileUtils.delete(pkgDir);

                FileUtils.copy(nespkgFiles.get(0), zipPath);
            }

            FileUtils.delete(tmpDir);
        }

        // With no installed version file, the package is installed without comparing versions.
        if (!pkgVersionFile.exists()) {
            FileUtils.delete(zipPath);
            FileUtils.delete(pkgDir);
            FileUtils.delete(tmpDir);

            FileUtils.copy(nespkgFiles.get(0), zipPath);
        }

        try {
            if (nespkgFiles.size() > 0) {
                // The source package is deleted after copying. Once it is gone, the scan callback
                // removes its MediaStore row so later scans do not list it again.
                FileUtils.delete(nespkgFiles.get(0));
            }
            if (nespkgFiles.size() > 0 && !FileUtils.isFileExists(nespkgFiles.get(0))) {
                MediaScannerConnection.scanFile(Utils.getApp(), new String[]{nespkgFiles.get(0)}, null, new
                        MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                File file = new File(path);
                                Utils.getApp().getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                                        MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getAbsolutePath()});

                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // onPostExecute runs on the main thread after all background work, so the listener is
        // called there.
        if (listener != null) {
            listener.onComplete();
        }
    }
}
