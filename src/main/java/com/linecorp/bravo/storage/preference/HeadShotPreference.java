/*
 * Remembers the last selected hair item name and face item name in the "headShotPreference2" file.
 * Each name is cached in a field that is null until it is first read or set. Getters read the file
 * only while the cache is null; setters set the cache and queue the file write on HandyExecutor.
 * setContext must be called before use.
 */
package com.linecorp.bravo.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

/**
 * 顔・衣装＆髪型選択画面のお気に入り
 *
 */
public class HeadShotPreference {
    /**
     * Saved selections are read back only under these exact key and file names; changing any of
     * them makes earlier picks unreadable.
     */
    public static final String PREF_KEY_FACE_ITEM_NAME = "faceItemName1";
    public static final String PREF_KEY_HAIR_ITEM_NAME = "hairItemName1";
    private static final String PREFERENCE_FILE_NAME = "headShotPreference2";
    private static Context context;
    private static HeadShotPreference instance;
    /**
     * Null means "not loaded", except that the hair getter can also leave null here when nothing
     * is stored.
     */
    String cachedHairItemName;
    String cachedFaceItemName;

    private HeadShotPreference() {
        ;
    }

    public static void setContext(Context context) {
        HeadShotPreference.context = context;
    }

    public static HeadShotPreference instance() {
        if (instance == null) {
            instance = new HeadShotPreference();
        }
        return instance;
    }

    /**
     * The queued write stores the cache as it is at run time, not necessarily this argument.
     */
    public void setLastSelectedHairItemName(final String itemName) {
        cachedHairItemName = itemName;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(PREF_KEY_HAIR_ITEM_NAME, cachedHairItemName);
                editor.commit();
            }
        });
    }

    /**
     * The default is null, so while no hair name is stored the cache stays null and every call
     * reads the file again.
     */
    public String getLastSelectedHairItemName() {
        if (cachedHairItemName == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
            cachedHairItemName = pref.getString(PREF_KEY_HAIR_ITEM_NAME, null);
        }
        return cachedHairItemName;
    }

    public void setLastSelectedFaceItemName(final String itemName) {
        cachedFaceItemName = itemName;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(PREF_KEY_FACE_ITEM_NAME, cachedFaceItemName);
                editor.commit();
            }
        });
    }

    /**
     * Unlike the hair getter, this returns "" rather than null when nothing is stored, and caches
     * that value.
     */
    public String getLastSelectedFaceItemName() {
        if (cachedFaceItemName == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
            cachedFaceItemName = pref.getString(PREF_KEY_FACE_ITEM_NAME, "");
        }
        return cachedFaceItemName;
    }
}
