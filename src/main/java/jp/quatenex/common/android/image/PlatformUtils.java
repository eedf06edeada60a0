/*
 * Answers every directory question from one static Context that setContext must store first. Each
 * getter reads that field, so calling any getter before setContext throws a NullPointerException.
 * The files and cache lookups each make the same two-step choice: external storage first, then
 * internal.
 */
package jp.quatenex.common.android.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's file and cache directories. "Intelligently" picks the external storage directory
 * while that storage is mounted, and the internal one otherwise.
 */
public class PlatformUtils {

    private static Context context;

    /**
     * A chosen directory.
     */
    public static class DirInfo {
        public final File dir;

        DirInfo(File dir) {
            this.dir = dir;
        }
    }

    public static void setContext(Context context) {
        PlatformUtils.context = context;
    }

    /**
     * Unlike the intelligent getters, this has no fallback, so it can return null when external
     * storage is unavailable.
     */
    public static File getExternalFilesDir() {
        return context.getExternalFilesDir(null);
    }

    public static File getFilesDirIntelligently() {
        // Falls back to internal storage not only when the storage is unmounted but also when
        // getExternalFilesDir returns null, which it may do even while the storage is mounted.
        File external = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;
        return external != null ? external : context.getFilesDir();
    }

    public static File getCacheDirIntelligently() {
        return getCacheDirInfoIntelligently().dir;
    }

    public static DirInfo getCacheDirInfoIntelligently() {
        // Same choice as for files, wrapped in a DirInfo so callers can get the File itself.
        File external = isExternalStorageMounted() ? context.getExternalCacheDir() : null;
        return new DirInfo(external != null ? external : context.getCacheDir());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
