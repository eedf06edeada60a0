/*
 * Hosts the camera screen: it builds a CameraModel from a page id and sticker model taken from the
 * launching intent or from saved state, creates a CameraController over that model, and places a
 * CameraTakeFragment in its container. The first-run start guide is wired up and hidden once
 * marked read. Volume keys act as the shutter, and back presses, including a cancel event from the
 * event bus, step back through taken shots before the activity finishes. Results from other
 * activities either pass gallery picks to the controller or reset the model. The activity is
 * registered on the default EventBus from onCreate until onDestroy.
 */
package com.linecorp.bravo.activity.camera;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.linecorp.bravo.BravoConst;
import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.CameraTakeUIType;
import com.linecorp.bravo.activity.camera.view.CameraGalleryFragment;
import com.linecorp.bravo.activity.camera.view.CameraTakeFragment;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.infra.EventBusType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.line.LANHelper;
import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.utils.ScreenSizeHelper;
import com.linecorp.bravo.utils.StringUtils;

import de.greenrobot.event.EventBus;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraActivity extends BaseActivity {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Shared with the controller, which is built over it, and exposed to other components through
     * getModel.
     */
    private CameraModel model;

    private CameraController controller;
    private CameraTakeFragment cameraTakeFragment;
    /**
     * -1 when launched through startActivityFromInitial, and preserved across recreation by
     * onSaveInstanceState.
     */
    private int pageId;
    private StickerModel stickerModel;

    public static void startActivityFromInitial(LaunchParam launchParam, Context context) {
        Intent i = new Intent(context, CameraActivity.class);
        i.putExtra("paramLaunchParam", launchParam);
        i.putExtra("paramPageId", -1);
        context.startActivity(i);
    }

    /**
     * Launched for a result with REQUEST_CODE_CAMERA, so the calling activity learns how this
     * screen ended.
     */
    public static void startActivityFromMain(LaunchParam launchParam, Activity activity, int pageId) {
        Intent i = new Intent(activity, CameraActivity.class);
        i.putExtra("paramLaunchParam", launchParam);
        i.putExtra("paramPageId", pageId);
        activity.startActivityForResult(i, BravoConst.REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfiecon_camera_activity);

        // Paired with the unregister in onDestroy; the onEventMainThread handlers below receive
        // events only while registered.
        EventBus.getDefault().register(this);
        // initData must run before initController, because the controller is constructed with the
        // model it creates.
        initData(savedInstanceState);
        initController();
        initFragment();
        initStartGuide();
    }

    /**
     * The dimmed background and the close button each mark the guide read and hide it, while the
     * terms and privacy links open boards and leave it visible.
     */
    private void initStartGuide() {
        final View startGuideView = findViewById(R.id.camera_start_guide);
        startGuideView.findViewById(R.id.camera_start_guide_dimmed_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicPreference.instance().setStartGuideRead(true);
                startGuideView.setVisibility(View.GONE);
            }
        });
        startGuideView.findViewById(R.id.camera_start_guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicPreference.instance().setStartGuideRead(true);
                startGuideView.setVisibility(View.GONE);
            }
        });

        startGuideView.findViewById(R.id.camera_start_guide_terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LANHelper.showTermsBoard();
            }
        });
        startGuideView.findViewById(R.id.camera_start_guide_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LANHelper.showPrivacyBoard();
            }
        });

        // Hide the guide once it has been read
        if (BasicPreference.instance().getStartGuideRead()) {
            startGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * A fresh start reads the intent extras, with page id 0 when the extra is absent; a recreation
     * reads the same keys that onSaveInstanceState wrote.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            pageId = getIntent().getIntExtra("paramPageId", 0);
            stickerModel = getIntent().getParcelableExtra("paramStickerModel");
        } else {
            pageId = savedInstanceState.getInt("paramPageId");
            stickerModel = savedInstanceState.getParcelable("paramStickerModel");
        }

        model = new CameraModel(stickerModel);
        model.setPageId(pageId);
        CameraTakeUIType uiType = CameraTakeUIType.detect();

        // Only debug builds may override the detected UI type through the intent extra.
        if (AppConfig.isDebug() && getIntent().getSerializableExtra("cameraTakeUIType") != null) {
            uiType = (CameraTakeUIType) getIntent().getSerializableExtra("cameraTakeUIType");

            if(uiType == CameraTakeUIType.SHORT_HEIGHT){

                // same as ratio 3:4 size
                View takeFragmentContainer = findViewById(R.id.camera_take_fragment_container);
                // Width times 4 over 3: a 1080 px wide screen gives a 1440 px tall container.
                takeFragmentContainer.getLayoutParams().height = ScreenSizeHelper.getScreenWidth() * 4 / 3;
            }
        }

        model.takeUIType = uiType;
    }

    private void initController() {
        controller = new CameraController(this, model);
    }

    private void initFragment() {
        cameraTakeFragment = new CameraTakeFragment();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.camera_take_fragment_container, cameraTakeFragment);
        // Allowing state loss lets the commit go through even after state was saved, at the cost
        // of the transaction not being restored if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is acted on only for the gallery request, and any other RESULT_OK is ignored.
        // Every other result code, from any request, resets the model, sets both taken slots 0 and
        // 1 back to the default filter, clears the filtered bitmap cache and notifies listeners to
        // reinitialize.
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
            case BravoConst.REQUEST_CODE_GALLERY:
                controller.onActivityGallery(data);
                break;

            default:
                break;
            }
            break;

        case RESULT_CANCELED:
        default:
            model.clear();
            model.getTakenData(0).filterId = model.getDefaultFilterId();
            model.getTakenData(1).filterId = model.getDefaultFilterId();
            FilteredBitmapContainer.getInstance().clear();
            controller.getEventController().notifyInitialize();
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the same two keys initData reads when the bundle is not null.
        outState.putInt("paramPageId", pageId);
        outState.putParcelable("paramStickerModel", stickerModel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        controller.release();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        onBackPressedInternal(false);
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up and down work as the shutter only with no gallery fragment present and the
        // confirm screen not showing; otherwise the keys get default handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && getFragmentManager().findFragmentByTag("galleryFragment") == null && !model.isConfirmScreen()) {

            // Start guide visible then don't take photo
            View startGuideView = findViewById(R.id.camera_start_guide);
            if (startGuideView.getVisibility() != View.VISIBLE) {
                controller.getEventController().onClickShutter();
            }
            // Consumed even when the visible start guide blocks the shot, so the key does not
            // change the volume on the take screen.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A cancel event is handled as a back press from the on-screen button, passing softButton as
     * true.
     */
    public void onEventMainThread(EventBusType.CancelTakeEvent event) {
        onBackPressedInternal(true);
    }

    public void onEventMainThread(EventBusType.DeleteHistoryItemEvent event) {
        // Single-face stickers are left alone. For others, takenCount drops once for each slot
        // whose taken file name matches the deleted path, so two matching slots lower it by 2.
        if (model.getStickerFaceCount() != 1) {
            for (int index = 0; index < model.getStickerFaceCount(); index++) {
                if (StringUtils.equals(model.getTakenData(index).takenFileName, event.historyPath)) {
                    model.takenCount--;
                }
            }
        }
    }

    public CameraModel getModel() {
        return model;
    }

    public CameraController getController() {
        return controller;
    }

    /**
     * A visible gallery fragment handles the back press first. Otherwise the take fragment
     * decides: when it returns true the model steps back one shot, and when it returns false the
     * activity finishes.
     */
    private void onBackPressedInternal(boolean softButton) {
        model.setButtonClickable(true);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag("galleryFragment") != null) {
            ((CameraGalleryFragment) fragmentManager.findFragmentByTag("galleryFragment")).onBackPressed();
        } else if (cameraTakeFragment.onBackPressed(softButton)) {
            // On the take screen one shot is dropped only if any exist, and handling returns to
            // slot 0. On the confirm screen the current shot is always dropped, its preview cache
            // cleared and its filter reset before returning to the take screen.
            if (!model.isConfirmScreen()) {
                if (model.takenCount > 0) {
                    model.handlingIndex = 0;
                    model.takenCount--;
                }
            } else {
                model.takenCount--;
                model.clearPreviewCachedData(model.handlingIndex);

                model.getTakenData(model.handlingIndex).filterId = model.getDefaultFilterId();
                controller.resetToTakeScreen();
            }

            // If shots remain, for example after going from 2 to 1, the second thumbnail and slot
            // 1's preview are cleared and the thumbnail is rebuilt. With none left, the shape
            // selections are re-announced and the top preview is cleared.
            if (model.takenCount > 0) {
                FilteredBitmapContainer.getInstance().clearSecondThumb();
                model.getTakenData(1).clearPreviewCachedData();

                cameraTakeFragment.getController().makeThumbSticker(false, true, 0, 0);
            } else {
                controller.getEventController().notifyHairShapeSelected();
                controller.getEventController().notifyFaceShapeSelected();

                model.setTopStickerPreviewBitmap(null);
                controller.getEventController().notifyThumbStickerCreated();
            }
        } else {
            finish();
            // The exit animation is applied right after finish so the closing transition uses it.
            overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
        }
    }
}
