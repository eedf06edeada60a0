package com.linecorp.bravo.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where saved stickers go and how their files are named.
 */
public class SaveUtils {

    /**
     * The shared pictures folder, created when missing.
     */
    public static String getPath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static Date generateDate() {
        return new Date();
    }

    /**
     * dir/stickerId_yyyyMMdd_HHmmss_SSS followed by ext, which includes its dot.
     */
    public static String generateSaveFileName(String dir, String stickerId, Date date, String ext) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
        return String.format("%s/%s_%s%s", dir, stickerId, time, ext);
    }
}
