/*
 * Holds debug toggles in the "debugModeSettings" preferences file: silent mode, drawing the face
 * skin rect, and showing nclick status. Each toggle is a boxed Boolean cache that is null until
 * first read or set. Getters load from the file only while their cache is null; setters set the
 * cache at once and queue the file write on HandyExecutor. setContext must run before any file
 * access.
 */
package com.linecorp.bravo.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class DebugModePreference {
    public static final String PREF_KEY_SILENT_MODE = "silentMode";
    public static final String PREF_KEY_SHOW_FACE_SKIN_RECT = "showFaceSkinRect";
    private static final String PREFERENCE_FILE_NAME = "debugModeSettings";
    /**
     * Stored values are looked up by this exact string, so changing its spelling would make the
     * flag read back as false on existing installs.
     */
    public static final String PREF_KEY_SHOW_NCLICK_STATUS = "showNclickStatsu";

    private static Context context;
    private static DebugModePreference instance;

    /**
     * Null means "not loaded yet" for each of the three caches.
     */
    private Boolean cachedSlientMode = null;
    private Boolean cachedShowFaceSkinRect = null;
    private Boolean showNclickStatus = null;

    public static void setContext(Context context) {
        DebugModePreference.context = context;
    }

    private DebugModePreference() {
    }

    public static DebugModePreference instance() {
        if (instance == null) {
            instance = new DebugModePreference();
        }
        return instance;
    }

    /**
     * The queued write reads the cache at run time, so back-to-back calls both store the latest
     * value.
     */
    public void setSilentMode(final boolean on) {
        cachedSlientMode = on;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_KEY_SILENT_MODE, cachedSlientMode);
                editor.commit();
            }
        });
    }

    /**
     * Defaults to true, so silent mode is on until it is explicitly turned off.
     */
    public boolean isSilentMode() {
        if (cachedSlientMode == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
            cachedSlientMode = pref.getBoolean(PREF_KEY_SILENT_MODE, true);
        }
        return cachedSlientMode;
    }

    public void setShowFaceSkinRect(final boolean showFaceSkinRect) {
        cachedShowFaceSkinRect = showFaceSkinRect;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_KEY_SHOW_FACE_SKIN_RECT, cachedShowFaceSkinRect);
                editor.commit();
            }
        });
    }

    /**
     * Defaults to false, and the result is cached after the first read.
     */
    public boolean isShowFaceSkinRect() {
        if (cachedShowFaceSkinRect == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
            cachedShowFaceSkinRect = pref.getBoolean(PREF_KEY_SHOW_FACE_SKIN_RECT, false);
        }
        return cachedShowFaceSkinRect;
    }

    /**
     * NClick のステータスを表示する
     */
    public void setShowNclickStatus(final boolean on) {
        showNclickStatus = on;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                // Writes the cache rather than the argument, like the other two setters.
                editor.putBoolean(PREF_KEY_SHOW_NCLICK_STATUS, showNclickStatus);
                editor.commit();
            }
        });
    }

    /**
     * Defaults to false when never set.
     */
    public boolean isShowNclickStatus() {
        if (showNclickStatus == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
            showNclickStatus = pref.getBoolean(PREF_KEY_SHOW_NCLICK_STATUS, false);
        }
        return showNclickStatus;
    }
}
