/*
 * Holds app-wide settings in the "basicSettings" preferences file: the latest app version code and
 * version string, and flags for the default images being saved and the start guide being read.
 * Each value lives in a boxed field that stays null until it is first read or set. A getter loads
 * from the file only while its field is null; a setter updates the field at once and hands the
 * disk write to HandyExecutor. setContext must run before the first getter or queued write,
 * because every file access goes through the static context. The single instance is created lazily
 * on first instance() call without locking.
 */
package com.linecorp.bravo.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * アプリ全体のBasicな設定
 */
public class BasicPreference {
    private static final LogObject LOG = new LogObject("ycon");
    public static final String PREF_KEY_ENTIRE_DEFAULT_IMAGE_SAVED = "prefKeyEntireDefaultImageSaved";
    private static final int PREFERENCE_MODE = Context.MODE_PRIVATE;
    /**
     * Shared by every read and queued write; it stays null until setContext is called.
     */
    private static Context context;
    private static BasicPreference instance;

    public static final String PREFERENCE_FILE_NAME = "basicSettings";
    public static final String PREF_KEY_LATEST_APP_VERSION_CODE = "latestVersionCode";
    public static final String PREF_KEY_LATEST_VERSION = "latestVersion";
    /**
     * Null means "not loaded yet". The boxed type lets the getter tell that apart from a stored 0.
     */
    Integer latestAppVersionCode;

    String latestVersion;
    Boolean entireDefaultImageSaved;
    public static final String PREF_KEY_ENTIRE_START_GUIDE_READ = "prefKeyStartGuideRead";
    Boolean startGuideRead;

    public static void setContext(final Context context) {
        BasicPreference.context = context;
    }

    public static BasicPreference instance() {
        if (instance == null) {
            instance = new BasicPreference();
        }
        return instance;
    }

    private BasicPreference() {
    }

    /**
     * The runnable reads the field when it runs, not the argument. If two calls land before the
     * first write, both writes store the later value.
     */
    public void setLatestAppVersionCode(final int latestversionCode) {
        this.latestAppVersionCode = latestversionCode;

        if (AppConfig.isDebug()) {
            LOG.debug("setLatestAppVersionCode " + latestversionCode);
        }

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(PREF_KEY_LATEST_APP_VERSION_CODE, latestAppVersionCode);
                editor.commit();
            }
        });
    }

    /**
     * With nothing stored, this returns 0 and caches that 0, so later calls skip the file.
     */
    public int getLatestAppVersionCode() {
        if (latestAppVersionCode == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
            latestAppVersionCode = pref.getInt(PREF_KEY_LATEST_APP_VERSION_CODE, 0);
        }
        if (AppConfig.isDebug()) {
            LOG.debug("getLatestAppVersionCode " + latestAppVersionCode);
        }
        return latestAppVersionCode;
    }

    public void setLatestVersion(final String version) {
        this.latestVersion = version;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(PREF_KEY_LATEST_VERSION, latestVersion);
                editor.commit();
            }
        });
    }

    /**
     * A fresh install returns "0.0.0" and caches it until setLatestVersion replaces it.
     */
    public String getLatestVersion() {
        if (latestVersion == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
            latestVersion = pref.getString(PREF_KEY_LATEST_VERSION, "0.0.0");
        }
        return latestVersion;
    }

    /**
     * Defaults to false when the key was never written; the result is cached after the first read.
     */
    public boolean getEntireDefaultImageSaved() {
        if (entireDefaultImageSaved == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
            entireDefaultImageSaved = pref.getBoolean(PREF_KEY_ENTIRE_DEFAULT_IMAGE_SAVED, false);
        }
        return entireDefaultImageSaved;
    }

    /**
     * Like the version setters, the cache is set at once and the disk write runs later on
     * HandyExecutor.
     */
    public void setEntireDefaultImageSaved(final boolean saved) {
        entireDefaultImageSaved = saved;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = pref.edit();
                // Unlike the version setters, this writes the captured argument rather than
                // re-reading the field.
                editor.putBoolean(PREF_KEY_ENTIRE_DEFAULT_IMAGE_SAVED, saved);
                editor.commit();
            }
        });
    }

    /**
     * Defaults to false, so the guide counts as unread until setStartGuideRead(true) is called.
     */
    public boolean getStartGuideRead() {
        if (startGuideRead == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
            startGuideRead = pref.getBoolean(PREF_KEY_ENTIRE_START_GUIDE_READ, false);
        }
        return startGuideRead;
    }

    /**
     * Same order as setEntireDefaultImageSaved: the cache is set at once, before the commit on the
     * worker thread.
     */
    public void setStartGuideRead(final boolean read) {
        startGuideRead = read;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_KEY_ENTIRE_START_GUIDE_READ, read);
                editor.commit();
            }
        });
    }

}
