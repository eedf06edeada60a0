/*
 * Routes camera-screen input and background results to the shared CameraModel, the
 * CameraController and a list of CameraModelChangedListener objects. Handlers for the shutter, OK,
 * gallery, filter, brightness and head-shot-shape controls update the model, drive the controller,
 * then pass a notify call to every registered listener in registration order. The constructor
 * registers with the default EventBus, whose main-thread events report thumbnail creation and the
 * saved capture; release must be called to unregister and to cancel a pending brightness update.
 * The model's button-clickable flag keeps actions from overlapping: shutter, OK and gallery clear
 * it, and a save failure or notifyGalleryDestroyed set it again.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.linecorp.bravo.activity.StickerCreateModel;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.activity.camera.view.GLRenderer;
import com.linecorp.bravo.activity.main.MainActivity;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.sticker.StickerCreateManager;
import com.linecorp.bravo.infra.EventBusType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.storage.preference.HeadShotPreference;
import com.linecorp.bravo.utils.CustomSnackBarHelper;
import com.linecorp.bravo.utils.GalleryHelper;
import com.linecorp.bravo.utils.RunnableSafely;
import com.linecorp.bravo.utils.device.DeviceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraEventController {
    private static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * Minimum free storage required by onClickShutter, compared against
     * DeviceUtils.getAvailableStorage. The larger value applies until the entire default image set
     * has been saved, the smaller one afterwards.
     */
    private static final int AVAILABLE_FREE_STORAGE_8SET = 450;
    private static final int AVAILABLE_FREE_STORAGE_1SET = 60;
    /**
     * Passed to Vibrator.vibrate, which takes milliseconds.
     */
    private static final int SHUTTER_VIBRATE_DURATION = 12; // Vibrator
                                                            // Duration
    private List<CameraModelChangedListener> cameraModelChangedListeners = new ArrayList<CameraModelChangedListener>();
    private final Activity owner;
    private final CameraController controller;
    private final CameraModel model;

    /**
     * Runs three seconds after the last tap on the take layer and switches the brightness seek bar
     * to its SHOW_WITH_ALPHA state. It is kept in a field so that release and later taps can
     * cancel this same instance.
     */
    private final RunnableSafely brightnessRunnable;
    /**
     * Created lazily on the looper of the first thread that taps the take layer.
     */
    private Handler brightnessHandler;
    private boolean brightnessChangedNClick;

    public CameraEventController(Activity owner, final CameraController controller, final CameraModel model) {
        this.owner = owner;
        this.controller = controller;
        this.model = model;

        this.brightnessRunnable = new RunnableSafely() {
            @Override
            public void runSafely() throws Exception {
                model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW_WITH_ALPHA);
                controller.getEventController().notifyShowBrightnessSeekBar();
            }
        };

        // Registration makes the onEventMainThread methods receive events on the main thread, and
        // the bus keeps this object until release unregisters it.
        EventBus.getDefault().register(this);
    }

    public void registerModelChangedListener(CameraModelChangedListener listener) {
        cameraModelChangedListeners.add(listener);
    }

    public void onEventMainThread(EventBusType.StickerThumbMadeEvent event) {
        LOG.debug("StickerThumbMadeEvent");
        // The bitmap is stored in the model before notifying, so listeners read the new thumbnail
        // from the model.
        model.setTopStickerPreviewBitmap(event.previewBitmap);
        notifyThumbStickerCreated();
    }

    public void onEventMainThread(EventBusType.CameraDataSavedEvent event) {
        LOG.debug("CameraDataSavedEvent");
        // A failed save unwinds the capture UI: the loading animation stops, touch blocking is
        // lifted and buttons become clickable again so the user can retry.
        if (!event.result) {
            LOG.error("sticker big make failed!!");
            CustomSnackBarHelper.showError(owner, R.string.resource_bitmap_save_failed);
            controller.takeLayer.stopLoadingAnimation();
            controller.takeLayer.setTouchBlockingViewDisable(false);
            model.setButtonClickable(true);
            return;
        }

        // Sticker data is derived from a model built from the current CameraModel, queued under
        // the model's page id, and then creation of the next sticker starts.
        StickerCreateModel stickerCreateModel = new StickerCreateModel(model);
        try {
            // 1.Create
            List<StickerCoreData> stickerArray = StickerCreateManager.getStickerCoreDataList(stickerCreateModel);

            // 2.push stickerqueue
            StickerCreateManager.push(stickerCreateModel, stickerArray, model.getPageId());
            StickerCreateManager.clearThumbUri(stickerArray);

            // 3.create next sticker
            StickerCreateManager.createNextSticker(owner);

        } catch (SQLiteCheckedException e) {
            // A database failure ends here after logging, so the activity stays open and no result
            // is set.
            LOG.error(e.getMessage(), e);
            return;
        }

        // The first successful save flips the preference and also launches MainActivity with the
        // launch parameters this activity was started with, before this activity finishes.
        if (!BasicPreference.instance().getEntireDefaultImageSaved()) {
            BasicPreference.instance().setEntireDefaultImageSaved(true);
            LaunchParam launchParam = owner.getIntent().getParcelableExtra("paramLaunchParam");
            MainActivity.startActivity(launchParam, owner);
        }

        // Face bitmaps for this page are dropped from the shared container only after the sticker
        // data has been queued.
        FilteredBitmapContainer.getInstance().clearFaceBitmaps(model.getPageId());
        GalleryHelper.saveToGalleryHistory(owner, model.stickerModel, model.getTakenDataList(), model.getPageId(), null);

        // Reports RESULT_OK to the caller and closes the camera activity.
        owner.setResult(Activity.RESULT_OK);
        owner.finish();
    }

    public void onItemClickHairShape(int position) {
        // The item is looked up by list position, its name saved as the last choice, and it is set
        // in the model before listeners are told.
        HeadShotItem item = model.getHeadShotShapeModel().getHairShapeItem(position);
        LOG.info(String.format("%s: onItemClickHairShape(): %s", CameraEventController.class.getSimpleName(), item));
        HeadShotPreference.instance().setLastSelectedHairItemName(item.name);

        model.getHeadShotShapeModel().setPrefHairShapeItem(item);
        notifyHairShapeSelected();
    }

    public void onItemClickFaceShape(int position) {
        HeadShotItem item = model.getHeadShotShapeModel().getFaceShapeItem(position);
        LOG.info(String.format("%s: onItemClickFaceShape(): %s, %d", CameraEventController.class.getSimpleName(), item, model.handlingIndex));

        HeadShotPreference.instance().setLastSelectedFaceItemName(item.name);

        model.getHeadShotShapeModel().setPrefFaceShapeItem(item);
        notifyFaceShapeSelected();
    }

    public void onClickHeadShapeOpenClose() {
        final boolean openedState = model.isHeadShotShapeOpened();
        // Toggles the panel flag; listeners read the new state from the model.
        model.setHeadShotShapeOpened(!openedState);
        notifyHeadShotShapeVisibleChanged();
    }

    public void onClickShutter() {
        // Preview 화면이 아닐 때에는 무시
        if (CameraModel.cameraStatus != CameraModel.CameraStatus.PREVIEW_READY) {
            LOG.info(String.format("%s.onClickShutter(): camera preview is not ready", CameraEventController.class.getSimpleName()));
            return;
        }

        int availableStorageSize;
        // The storage threshold depends on whether the full default set has been saved: 450 before
        // that, 60 after.
        if (BasicPreference.instance().getEntireDefaultImageSaved()) {
            availableStorageSize = AVAILABLE_FREE_STORAGE_1SET;
        } else {
            availableStorageSize = AVAILABLE_FREE_STORAGE_8SET;
        }

        // 저장 공간이 부족할 때 스티커 만들기 불가
        if (DeviceUtils.getAvailableStorage() < availableStorageSize) {
            CustomSnackBarHelper.showError(owner, R.string.alert_unable_take_sticker_lack);
            return;
        }
        // Used as a guard against repeated taps. It is set false below before the capture starts,
        // and notifyGalleryDestroyed turns it back on.
        if (model.getButtonClickable()) {
            // NStat 전송
            if (!BasicPreference.instance().getEntireDefaultImageSaved()) {
                // The statistics label tells the first run ("str", with filter and shapes only)
                // apart from later takes ("tak", which also carries the sticker id).
                NStatHelper.sendEvent("Take a Photo", "str", "shutterbutton",
                        String.format("%d,%s,%s", model.getTakenData(model.handlingIndex).filterId, model.getHeadShotShapeModel().getSelectedHairShapeItem().name, model.getHeadShotShapeModel().getSelectedFaceShapeItem().name));
            } else {
                NStatHelper.sendEvent("Take a Photo", "tak", "shutterbutton",
                        String.format("%s,%d,%s,%s", model.getStickerId(), model.getTakenData(model.handlingIndex).filterId, model.getHeadShotShapeModel().getSelectedHairShapeItem().name, model.getHeadShotShapeModel().getSelectedFaceShapeItem().name));
            }

            // 카메라 찍기 preClick
            controller.takeLayer.setTouchBlockingViewDisable(true);

            Vibrator vibe = (Vibrator) owner.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibration is skipped when the service is unavailable.
            if (vibe != null) {
                vibe.vibrate(SHUTTER_VIBRATE_DURATION);
            }
            controller.takeLayer.startLoadingAnimation();
            // The camera is released and the button flag cleared before the asynchronous capture,
            // so a second tap during capture is ignored.
            controller.releaseCamera();
            model.getTakenData(model.handlingIndex).fromCamera = true;
            model.setButtonClickable(false);

            controller.takeLayer.getGlRenderer().takePicture(new GLRenderer.OnTakePicture() {
                @Override
                public void onTakePicture(final Bitmap bitmap) {
                    // This code does not fix the callback's thread; posting to the main looper
                    // makes onCompleteTakePicture run on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // 카메라 찍기 proc
                            controller.onCompleteTakePicture(bitmap, 0f);
                        }
                    });
                }
            });
        }
    }

    public void onClickOk() {
        if (model.getButtonClickable()) {
            // NStat 전송
            if (!BasicPreference.instance().getEntireDefaultImageSaved()) {
                NStatHelper.sendEvent("Take a Photo", "str", "photoapplybutton",
                        String.format("%d,%s,%s", model.getTakenData(model.handlingIndex).filterId, model.getHeadShotShapeModel().getSelectedHairShapeItem().name, model.getHeadShotShapeModel().getSelectedFaceShapeItem().name));
            } else {
                NStatHelper.sendEvent("Take a Photo", "tak", "photoapplybutton",
                        String.format("%s,%d,%s,%s", model.getStickerId(), model.getTakenData(model.handlingIndex).filterId, model.getHeadShotShapeModel().getSelectedHairShapeItem().name, model.getHeadShotShapeModel().getSelectedFaceShapeItem().name));
            }

            model.setButtonClickable(false);
            // The currently selected hair and face shapes are copied into the taken data at
            // handlingIndex, so the finished picture keeps the shapes chosen at confirmation.
            model.getTakenData(model.handlingIndex).hairItem = model.getHeadShotShapeModel().getSelectedHairShapeItem();
            model.getTakenData(model.handlingIndex).faceItem = model.getHeadShotShapeModel().getSelectedFaceShapeItem();

            controller.takeLayer.startLoadingAnimation();
            // Buttons stay disabled after this call; this method does not re-enable them.
            controller.finishTakePicture();
        }
    }

    /**
     * Gallery 버튼 클릭 시 호출. Gallery를 띄운다.
     */
    public void onClickGallery() {
        if (model.getButtonClickable()) {
            // Clearing the flag blocks other actions while the gallery is open;
            // notifyGalleryDestroyed sets it back.
            model.setButtonClickable(false);
            controller.showGallery(true);
        }
    }

    /**
     * Gallery의 History 항목 중 한장을 클릭했을 때 호출.
     */
    public void onClickGalleryHistoryItem(GalleryModel.HistoryItem item) {
        controller.loadSelectedGalleryItem(item.historyPath, true);
    }

    /**
     * Gallery의 사진 List 중 한장을 클릭했을 때 호출.
     */
    public void onClickGalleryItem(GalleryModel.PhotoItem item) {
        controller.loadSelectedGalleryItem(item.path, false);
    }

    public void onBrightnessChanged(float progress) {
        if (!brightnessChangedNClick) {
            brightnessChangedNClick = true;
        }
        // The slider value is written to the model before listeners are notified, so they read it
        // from there.
        model.brightness = progress;
        notifyBrightnessChanged();
    }

    public void onBrightnessChangeFinished(float progress) {
        model.brightness = progress;
        notifyBrightnessChangeFinished();
    }

    public void onFilterSelected(int filterIndex, boolean isNStat) {
        updateFilter(filterIndex, isNStat);
    }

    public void notifyHairShapeSelected() {
        // Listeners run in registration order. A listener registered twice is called twice, and
        // none are ever removed.
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyHairShapeSelected();
        }
    }

    public void notifyFaceShapeSelected() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyFaceShapeSelected();
        }
    }

    private void notifyBrightnessChanged() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyBrightnessChanged();
        }
    }

    private void notifyBrightnessChangeFinished() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyBrightnessChangeFinished();
        }
    }

    public void notifyThumbStickerCreated() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyThumbStickerCreated();
        }
    }

    private void notifyThumbStickerDownloaded() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyThumbStickerDownloaded();
        }
    }

    public void notifyGalleryImageLoaded() {
        LOG.verbose(CameraEventController.class.getSimpleName() + ".notifyGalleryImageLoaded()");
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyGalleryImageLoaded();
        }
    }

    public void notifyGalleryDestroyed() {
        // Unlike the other notify methods, this one calls no listeners; it only makes buttons
        // clickable again.
        model.setButtonClickable(true);
    }

    public void notifyInitialize() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyInitialize();
        }
    }

    public void notifyPictureTaken() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyPictureTaken();
        }
    }

    public void notifyTakeModeChanged() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyTakeModeChanged();
        }
    }

    public void notifyHeadShotShapeVisibleChanged() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyHeadShotShapeVisibleChanged();
        }
    }

    public void notifyTakenFinished() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyTakenFinished();
        }
    }

    public void notifyShowBrightnessSeekBar() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyShowBrightnessSeekBar();
        }
    }

    public void notifySelectedFilterChanged() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifySelectedFilterChanged();
        }
    }

    private void updateFilter(int filterIndex, boolean isNStat) {
        // The filter applies to the taken data currently being handled. When isNStat is true it
        // also becomes the model's default filter id.
        model.getTakenData(model.handlingIndex).filterId = filterIndex;

        if (isNStat)
            model.setDefaultFilterId(filterIndex);
        notifySelectedFilterChanged();
    }

    public void release() {
        // Must be called when the screen goes away. The pending brightness runnable is cancelled
        // only if a tap ever created the handler.
        EventBus.getDefault().unregister(this);
        if (brightnessHandler != null) {
            brightnessHandler.removeCallbacks(brightnessRunnable);
        }
    }

    public boolean onTapTakeLayer() {
        // Show brightness seek bar
        if (!model.isConfirmScreen()) {
            model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW);
            controller.getEventController().notifyShowBrightnessSeekBar();

            // Same handler each time, so a pending hide can be cancelled
            if (brightnessHandler == null) {
                brightnessHandler = new Handler(Looper.myLooper());
            }
            // Removing the pending runnable before posting restarts the countdown, so the seek bar
            // changes state three seconds after the latest tap.
            brightnessHandler.removeCallbacks(brightnessRunnable);
            brightnessHandler.postDelayed(brightnessRunnable, 3000);

            return true;
        }
        return false;
    }

    public void notifyFilterChanged() {
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyFilterChanged();
        }
    }
}
