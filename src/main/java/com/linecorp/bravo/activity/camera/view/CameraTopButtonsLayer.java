/*
 * Keeps the camera switch button in step with the model: the listener registered in setController
 * hides it on the confirm screen and shows it while taking. The check runs on initialize,
 * take-mode change and gallery load. A click asks the controller to switch cameras.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.view.View;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.CameraModelChangedListener;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.lineselfie.android.R;

/**
 * Top bar of the take screen: the front/back camera switch, shown while taking.
 */
public class CameraTopButtonsLayer {
    private final CameraModel model;
    private final View switchButton;
    private CameraController controller;

    private final CameraModelChangedListener listener = new CameraModelChangedListener() {
        @Override
        public void notifyInitialize() {
            updateVisibility();
        }

        @Override
        public void notifyTakeModeChanged() {
            updateVisibility();
        }

        @Override
        public void notifyGalleryImageLoaded() {
            updateVisibility();
        }
    };

    public CameraTopButtonsLayer(Activity owner, View rootView, CameraModel model) {
        this.model = model;
        switchButton = rootView.findViewById(R.id.take_switch_btn);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // controller is set only in setController, so clicks must not reach here before it
                // runs.
                controller.switchCamera();
            }
        });
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    private void updateVisibility() {
        // INVISIBLE rather than GONE keeps the button's space, so the top bar's layout does not
        // shift.
        switchButton.setVisibility(model.isConfirmScreen() ? View.INVISIBLE : View.VISIBLE);
    }
}
