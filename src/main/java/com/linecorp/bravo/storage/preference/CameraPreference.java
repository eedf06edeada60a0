/*
 * Remembers the last used camera ID in the "cameraSettings" preferences file. The ID is cached in
 * memory. The getter loads from the file only while the cache is null; the setter updates the
 * cache at once and queues the file write on HandyExecutor. setContext must run first.
 */
package com.linecorp.bravo.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

public class CameraPreference {
    public static final String PREF_KEY_CAMERA_ID = "cameraId";
    private static final String PREFERENCE_FILE_NAME = "cameraSettings";
    private static Context context;
    private static CameraPreference instance;

    /**
     * Null until the first get or set; after that, reads never touch the file again.
     */
    private Integer cachedLastCameraId;

    public static void setContext(Context context) {
        CameraPreference.context = context;
    }

    public static CameraPreference instance() {
        if (instance == null) {
            instance = new CameraPreference();
        }
        return instance;
    }

    private CameraPreference() {
    }

    /**
     * The queued runnable reads the cache when it runs, so it stores whatever ID was set last by
     * then.
     */
    public void setLastCameraId(final int cameraId) {
        cachedLastCameraId = cameraId;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(PREF_KEY_CAMERA_ID, cachedLastCameraId);
                editor.commit();
                editor.apply();

            }
        });
    }

    /**
     * The default matters only on the first read with nothing stored, because it is then cached.
     * getLastCameraId(1) on an empty file returns 1, and a later getLastCameraId(0) still returns
     * 1.
     */
    public int getLastCameraId(int defautCameraId) {
        if (cachedLastCameraId == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
            cachedLastCameraId = pref.getInt(PREF_KEY_CAMERA_ID, defautCameraId);
        }
        return cachedLastCameraId;
    }
}
