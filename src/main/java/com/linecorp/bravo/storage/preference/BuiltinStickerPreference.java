/*
 * Keeps built-in sticker state in the "builtinStickers" preferences file: one needToCheck flag and
 * one long timestamp per sticker set. Nothing is cached in memory. Each call opens the file, and
 * each setter commits on the calling thread, so a later get sees the value at once. setContext
 * must be called before any method.
 */
package com.linecorp.bravo.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class BuiltinStickerPreference {
    /**
     * This is an instance field rather than a static one, but it is read only inside the methods,
     * through the single instance.
     */
    private String PREFERENCE_FILE_NAME = "builtinStickers";

    public static final String PREF_KEY_NEED_TO_CHECK = "needToCheck";

    private static final String PREF_KEY_STICKER_SET_ID_PREFIX = "stickerSetIdPrefix";

    private static Context context;
    private static BuiltinStickerPreference instance;

    public static void setContext(final Context context) {
        BuiltinStickerPreference.context = context;
    }

    public static BuiltinStickerPreference instance() {
        if (instance == null) {
            instance = new BuiltinStickerPreference();
        }
        return instance;
    }

    private BuiltinStickerPreference() {

    }

    public void setNeedToCheck(final boolean needToCheck) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_KEY_NEED_TO_CHECK, needToCheck);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install reports that a check is needed until false is stored.
     */
    public boolean getNeedToCheck() {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_KEY_NEED_TO_CHECK, true);
    }

    /**
     * The key is the prefix plus the set ID: set "12" is stored under "stickerSetIdPrefix12", so
     * every set gets its own entry in one file.
     */
    public void setTimestamp(final String stickerSetId, final long timestamp) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_KEY_STICKER_SET_ID_PREFIX + stickerSetId, timestamp);
        editor.commit();
    }

    public long getTimestamp(final String stickerSetId) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Returns 0 for a set whose timestamp was never stored.
        return pref.getLong(PREF_KEY_STICKER_SET_ID_PREFIX + stickerSetId, 0);
    }
}
