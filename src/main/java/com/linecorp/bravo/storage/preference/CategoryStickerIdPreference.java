/*
 * Stores, for each category, a JSON string of sticker IDs, each category in its own preferences
 * file named from the prefix and the category ID. There is no memory cache. Writes are queued on
 * HandyExecutor while reads go straight to the file, so a get right after a set can still return
 * the older string until the queued write has run.
 */
package com.linecorp.bravo.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class CategoryStickerIdPreference {

    public static final String PREF_KEY_JSON_STICKER_ID_LIST = "jsonStickerIdList";

    private static final String PREFERENCE_FILE_NAME_PREFIX = "categoryStickerIdPreference";

    private static Context context;
    private static CategoryStickerIdPreference instance;

    public static void setContext(final Context context) {
        CategoryStickerIdPreference.context = context;
    }

    public static CategoryStickerIdPreference instance() {
        if (instance == null) {
            instance = new CategoryStickerIdPreference();
        }
        return instance;
    }

    private CategoryStickerIdPreference() {

    }

    /**
     * The JSON is stored as given and never parsed here; its format is up to the callers.
     */
    public void setCategoryStickerIdList(final String categoryId, final String jsonStickerId) {
        final String fileName = getFileName(categoryId);

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                editor.putString(PREF_KEY_JSON_STICKER_ID_LIST, jsonStickerId);
                editor.commit();
            }
        });
    }

    /**
     * Returns an empty string for a category that was never stored.
     */
    public String getCategoryStickerIdList(final String categoryId) {
        final String fileName = getFileName(categoryId);

        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return pref.getString(PREF_KEY_JSON_STICKER_ID_LIST, "");
    }

    /**
     * Category "7" maps to the file "categoryStickerIdPreference7", so each distinct category ID
     * gets a separate preferences file.
     */
    private String getFileName(final String categoryId) {
        return PREFERENCE_FILE_NAME_PREFIX + categoryId;
    }
}
