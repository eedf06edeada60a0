/*
 * Keeps one rectangle, stored as four float edges, in the "headShotRectPreference" file with a
 * memory cache. The instance comes from a holder class, so the JVM builds it once, on the first
 * instance() call. getRect loads the edges only while the cache is null. setRect replaces the
 * cache and queues the file write on HandyExecutor. setContext must run before either touches the
 * file.
 */
package com.linecorp.bravo.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class HeadShotRectPreference {
    private static final String PREF_KEY_RECT_LEFT = "rectLeft";
    private static final String PREF_KEY_RECT_TOP = "rectTop";
    private static final String PREF_KEY_RECT_RIGHT = "rectRight";
    private static final String PREF_KEY_RECT_BOTTOM = "rectBottom";
    private static Context context;
    private static final String PREFERENCE_FILE_NAME = "headShotRectPreference";
    /**
     * getRect hands out this same object, so a caller that changes the returned RectF changes the
     * cache without writing it to disk.
     */
    private RectF cachedRect;

    public static void setContext(Context context) {
        HeadShotRectPreference.context = context;
    }

    private HeadShotRectPreference() {
        ;
    }

    public static HeadShotRectPreference instance() {
        return SINGLETON_HOLDER.INSTANCE;
    }

    /**
     * The nested class is initialised only when instance() first reads INSTANCE, and the JVM runs
     * that initialisation once.
     */
    private static class SINGLETON_HOLDER {
        private static HeadShotRectPreference INSTANCE = new HeadShotRectPreference();
    }

    public RectF getRect() {
        if (cachedRect == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);

            // With nothing stored, all four edges are 0, which gives an empty rect at the origin.
            RectF rect = new RectF();
            rect.left = pref.getFloat(PREF_KEY_RECT_LEFT, 0);
            rect.top = pref.getFloat(PREF_KEY_RECT_TOP, 0);
            rect.right = pref.getFloat(PREF_KEY_RECT_RIGHT, 0);
            rect.bottom = pref.getFloat(PREF_KEY_RECT_BOTTOM, 0);

            cachedRect = rect;
        }

        return cachedRect;
    }

    public void setRect(final RectF rect) {
        // Keeps the caller's object itself. Edits the caller makes to rect before the queued write
        // runs are what get stored.
        cachedRect = rect;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putFloat(PREF_KEY_RECT_LEFT, cachedRect.left);
                editor.putFloat(PREF_KEY_RECT_TOP, cachedRect.top);
                editor.putFloat(PREF_KEY_RECT_RIGHT, cachedRect.right);
                editor.putFloat(PREF_KEY_RECT_BOTTOM, cachedRect.bottom);
                editor.commit();
            }
        });
    }
}
