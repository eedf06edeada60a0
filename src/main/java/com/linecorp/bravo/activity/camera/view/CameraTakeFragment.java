/*
 * Fragment for the camera take screen that builds and wires its view layers. onCreateView inflates
 * the layout, takes the model and controller from the host CameraActivity and builds one layer per
 * screen region, binding the headshot layer to the fixed or the dynamic container by take UI type.
 * onActivityCreated gives the controller the take layer, initializes it, hands the controller to
 * every layer and then fires initialize so each registered listener sets up its views. The camera
 * is opened by a delayed message after onResume and released in onPause.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.bravo.BravoConst;
import com.linecorp.bravo.activity.camera.CameraActivity;
import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.camerasub.CameraIdGetter;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.CameraTakeUIType;
import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraTakeFragment extends Fragment{

    protected static final LogObject LOG = new LogObject("camera");

    private static final String PARAM_SAVED_STATE_BUNDLE = "takeFragmentSavedState";

    private CameraTopButtonsLayer topButtonsLayer;
    private CameraTakeUILayer takeLayer;
    private CameraColorAdjustLayer colorAdjustLayer;
    private CameraHeadshotShapeLayer headShotShapeLayer;
    private CameraBottomButtonsLayer bottomButtonsLayer;
    private CameraSharedPreferenceHandler cameraSharedPreferenceHandler;

    private CameraController controller;
    private CameraModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.selfiecon_camera_take_fragment, container, false);

        final Activity activity = getActivity();

        // The host must be a CameraActivity; the model and controller are shared with it.
        model = ((CameraActivity)activity).getModel();
        controller = ((CameraActivity)activity).getController();

        topButtonsLayer = new CameraTopButtonsLayer(activity, rootView.findViewById(R.id.take_top_buttons_layout), model);
        takeLayer = new CameraTakeUILayer(activity, rootView, model);
        colorAdjustLayer = new CameraColorAdjustLayer(activity, rootView.findViewById(R.id.take_color_adjust_layout), model);
        // Exactly one of the two headshot containers is shown and the layer is bound to that one;
        // any non-NORMAL_HEIGHT type uses the dynamic container, which is where the layer looks
        // for the open/close button in SHORT_HEIGHT.
        if (model.takeUIType == CameraTakeUIType.NORMAL_HEIGHT) {
            rootView.findViewById(R.id.take_bottom_headshot_shape_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.take_bottom_headshot_shape_dynamic_layout).setVisibility(View.GONE);
            headShotShapeLayer = new CameraHeadshotShapeLayer(activity, rootView.findViewById(R.id.take_bottom_headshot_shape_layout), model);
        } else {
            rootView.findViewById(R.id.take_bottom_headshot_shape_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.take_bottom_headshot_shape_dynamic_layout).setVisibility(View.VISIBLE);
            headShotShapeLayer = new CameraHeadshotShapeLayer(activity, rootView.findViewById(R.id.take_bottom_headshot_shape_dynamic_layout), model);
        }
        bottomButtonsLayer = new CameraBottomButtonsLayer(activity, rootView.findViewById(R.id.take_bottom_btn_layout), model);
        // Constructing the handler already starts the saved filter read.
        cameraSharedPreferenceHandler = new CameraSharedPreferenceHandler(activity, model);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller gets the take layer and is initialized before any layer registers;
        // notifyInitialize comes last so every registered listener, including the headshot
        // layer's, receives it.
        controller.setTakeLayer(takeLayer);
        controller.init();

        topButtonsLayer.setController(controller);
        takeLayer.setController(controller);
        colorAdjustLayer.setController(controller);
        headShotShapeLayer.setController(controller);
        bottomButtonsLayer.setController(controller);
        cameraSharedPreferenceHandler.setController(controller);
        
        controller.getEventController().notifyInitialize();
    }

    /**
     * Handles only MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA. Any other code falls through to the default handling.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BravoConst.MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA) {
                controller.openCamera(CameraIdGetter.INVALID_CAMERA_ID, false);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Opening waits 1.5 times the platform short animation time; for example, 200 ms becomes
        // 300 ms.
        handler.sendEmptyMessageDelayed(BravoConst.MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA, (long) (getResources().getInteger(android.R.integer.config_shortAnimTime) * 1.5F));

        takeLayer.onResume();
    }

    @Override
    public void onPause() {
        // Clearing the pending message keeps a camera open scheduled in onResume from running
        // after the release below when pause follows quickly.
        handler.removeMessages(BravoConst.MSG_CAMERA_TAKE_FRAGMENT_OPEN_CAMERA);

        controller.releaseCamera();
        takeLayer.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle bundle = new Bundle();
        outState.putBundle(PARAM_SAVED_STATE_BUNDLE, bundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onBackPressed(boolean softButton) {
        // True means the back press is handled here, on the confirm screen or once at least one
        // picture has been taken; false leaves it to the caller.
        if (model.isConfirmScreen() || model.takenCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setConfirmViewDisable(boolean disable) {
        // takeLayer exists only after onCreateView, so an earlier call does nothing.
        if (takeLayer != null) {
            takeLayer.setTouchBlockingViewDisable(disable);
        }
    }

    public CameraController getController() {
        return controller;
    }
}
