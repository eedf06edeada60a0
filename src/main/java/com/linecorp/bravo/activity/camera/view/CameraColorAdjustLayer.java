/*
 * Shows a brightness slider over the camera screen and turns its position into a brightness value
 * for the controller. The slider runs from 0 to 60 with 30 as neutral, and each movement is mapped
 * to a value from -1 to 1, reported while dragging and again when the drag ends. Model
 * notifications decide, through getBrightnessSeekBarState, whether the slider is hidden, fully
 * opaque or half transparent, and they reset it to neutral on gallery load or take-mode change.
 * setController must be called before the slider is moved, because the change listener uses
 * controller.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SeekBar;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.CameraModelChangedListener;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.widget.TolerantOnSeekBarChangeListener;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class CameraColorAdjustLayer {
    public static final int DEFAULT_PROGRESS = 30;
    private static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * Tolerance, in progress steps, given to the wrapping listener's setSnapping along with
     * DEFAULT_PROGRESS as the target.
     */
    private static final int DEFAULT_PROGRESS_SNAPPING_TOLERANT = 2;
    private final Activity owner;
    private final View rootView;
    private SeekBar brightnessSeekBar;
    private final CameraModel model;
    private CameraController controller;
    private CameraModelChangedListener listener = new CameraModelChangedListener() {
        public void notifyBrightnessChanged() {
            notifyShowBrightnessSeekBar();
        }

        public void notifyGalleryImageLoaded() {
            notifyShowBrightnessSeekBar();
            // Returns the slider to neutral, which the change listener maps to brightness 0.
            brightnessSeekBar.setProgress(DEFAULT_PROGRESS);
        }

        public void notifyTakeModeChanged() {
            notifyShowBrightnessSeekBar();
            brightnessSeekBar.setProgress(DEFAULT_PROGRESS);
        }

        public void notifyInitialize() {
            notifyShowBrightnessSeekBar();
        }

        public void notifyShowBrightnessSeekBar() {
            switch (model.getBrightnessSeekBarState()) {
            case HIDE:
                rootView.setVisibility(View.GONE);
                break;

            case SHOW:
                setAlpha(255);
                rootView.setVisibility(View.VISIBLE);
                break;

            case SHOW_WITH_ALPHA:
                setAlpha(128);
                rootView.setVisibility(View.VISIBLE);
                break;

            default:
                // Any other state fails with junit's AssertionFailedError.
                Assert.fail();
                break;
            }
        }

        private void setAlpha(int alpha) {
            // Both drawables are loaded fresh and cast, so the track resource must be a
            // GradientDrawable and the thumb a BitmapDrawable; 255 is opaque and 128 is about
            // half.
            GradientDrawable shapeImage = (GradientDrawable) owner.getResources().getDrawable(
                    R.drawable.selfiecon_shape_take_btn_luminosity_track);
            shapeImage.setAlpha(alpha);
            brightnessSeekBar.setProgressDrawable(shapeImage);

            BitmapDrawable diamondThumb = (BitmapDrawable) owner.getResources().getDrawable(
                    R.drawable.take_icon_slider_bright);
            diamondThumb.setAlpha(alpha);
            brightnessSeekBar.setThumb(diamondThumb);
        }
    };

    public CameraColorAdjustLayer(Activity owner, View rootView, CameraModel model) {
        this.owner = owner;
        this.rootView = rootView;
        this.model = model;
        initBrightnessSeekBar(rootView);
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    private void initBrightnessSeekBar(View view) {
        brightnessSeekBar = (SeekBar) view.findViewById(R.id.brightness_seekbar);
        brightnessSeekBar.setMax(60);
        brightnessSeekBar.setProgress(DEFAULT_PROGRESS);
        // Neutral brightness 0 matches the initial progress of 30.
        model.brightness = 0;
        SeekBar.OnSeekBarChangeListener brightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LOG.verbose("onProgressChanged:" + progress);
                // Any change, not only a user drag, switches the state to SHOW.
                model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW);
                // Maps progress to -1..1 around the midpoint: 45 gives (45 - 30) / 30 = 0.5, 0
                // gives -1 and 60 gives 1.
                float progressValue = (seekBar.getProgress() - DEFAULT_PROGRESS) / (float) DEFAULT_PROGRESS;
                controller.getEventController().onBrightnessChanged(progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float progressValue = (seekBar.getProgress() - DEFAULT_PROGRESS) / (float) DEFAULT_PROGRESS;
                controller.getEventController().onBrightnessChangeFinished(progressValue);
                // After the final value is reported, the release is also passed on as a tap on the
                // take layer.
                controller.getEventController().onTapTakeLayer();
            }
        };
        TolerantOnSeekBarChangeListener tolerantBrightnessChangeListener = new TolerantOnSeekBarChangeListener(
                brightnessChangeListener);
        tolerantBrightnessChangeListener.setSnapping(DEFAULT_PROGRESS, DEFAULT_PROGRESS_SNAPPING_TOLERANT);
        brightnessSeekBar.setOnSeekBarChangeListener(tolerantBrightnessChangeListener);
    }
}
