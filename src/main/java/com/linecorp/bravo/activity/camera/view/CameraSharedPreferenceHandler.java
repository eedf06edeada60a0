/*
 * Keeps the last chosen filter id in the private "cameraInfo" preferences file. Construction
 * starts a background read whose result is posted to the main thread and applied as a filter
 * selection through the event controller. Writes also run on the background executor, triggered by
 * the model-change listener that setController registers.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.CameraModelChangedListener;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

/**
 * Saves the last-used filter id to shared preferences and restores it on creation.
 */
public class CameraSharedPreferenceHandler {
    private static final String PREFERENCE_FILE_NAME = "cameraInfo";
    public static final String PREF_KEY_FILTER_ID = "filterId";

    private final Activity activity;
    private final CameraModel model;

    private CameraController controller;
    /**
     * Both callbacks read the taken data at the model's current handlingIndex.
     */
    private CameraModelChangedListener listener = new CameraModelChangedListener() {
        @Override
        public void notifyPictureTaken() {
            saveFilterId(model.getTakenData(model.handlingIndex).filterId);
        }

        @Override
        public void notifySelectedFilterChanged() {
            // On a filter change only a switch to the default filter is saved at once; other
            // choices are saved when a picture is taken.
            if (model.getTakenData(model.handlingIndex).filterId == model.getDefaultFilterId()) {
                saveFilterId(model.getTakenData(model.handlingIndex).filterId);
            }
        }
    };
    public CameraSharedPreferenceHandler(Activity activity, CameraModel model) {
        this.activity = activity;
        this.model = model;
        loadFilterId();
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    private void saveFilterId(final int filterId) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(PREF_KEY_FILTER_ID, filterId);
                editor.commit();
                editor.apply();
            }
        });
    }

    public void loadFilterId() {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = activity.getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
                // Falls back to filter id 1 when nothing has been saved yet.
                final int filterId = preferences.getInt(PREF_KEY_FILTER_ID, 1);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Needs controller set by the time this runs; the fragment constructs this
                        // handler in onCreateView and calls setController later, in
                        // onActivityCreated.
                        controller.getEventController().onFilterSelected(filterId, true);
                    }
                });
            }
        });
    }
}
