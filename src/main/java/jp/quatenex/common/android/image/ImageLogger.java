/*
 * Sends image library messages to logcat, filtered by one shared java.util.logging level. Each
 * method compares that level's intValue with a fixed threshold, so setting a lower level lets more
 * kinds of message through.
 */
package jp.quatenex.common.android.image;

import android.util.Log;

import java.util.logging.Level;

/**
 * The image library's log, written to logcat. Messages below the set level are dropped; FINE and
 * below count as debug.
 */
public class ImageLogger {

    private static final String TAG = "ImageLogger";
    /**
     * Volatile so a level set on one thread is seen by logging on any other thread. WARNING by
     * default, so info and debug stay off until the level is lowered.
     */
    private static volatile Level level = Level.WARNING;

    public static void setLevel(Level level) {
        ImageLogger.level = level;
    }

    public static boolean canInfo() {
        // A lower intValue is more verbose. With INFO (800) set, 800 <= 800 allows info, but FINE
        // (500) is below 800, so debug stays off.
        return level.intValue() <= Level.INFO.intValue();
    }

    public static boolean canDebug() {
        return level.intValue() <= Level.FINE.intValue();
    }

    public static void info(String message) {
        if (canInfo()) {
            Log.i(TAG, message);
        }
    }

    public static void debug(String message) {
        if (canDebug()) {
            Log.d(TAG, message);
        }
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(Throwable throwable) {
        // String.valueOf gives "null" for a null throwable, so the message is never null.
        warn(String.valueOf(throwable), throwable);
    }

    public static void warn(String message, Throwable throwable) {
        // Warnings use the same test with WARNING, so setting SEVERE or OFF silences them too.
        if (level.intValue() <= Level.WARNING.intValue()) {
            Log.w(TAG, message, throwable);
        }
    }
}
