/*
 * Saves one camera capture as three bitmap files on the sticker job queue and reports the outcome
 * through EventBus. run clears the sticker queue and adds a fresh job. onRun checks the shared
 * static cancel flag, then writes three files under the taken path from entry 0: the confirm
 * bitmap, the rotation-corrected and possibly GL-filtered original, and the face bitmap. It posts
 * CameraDataSavedEvent(true) only once all three are saved. Any exception is rethrown without a
 * retry, and onCancel posts CameraDataSavedEvent(false).
 */
package com.linecorp.bravo.infra.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.view.GLRenderer;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.controller.FilterAdapter;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.infra.CacheType;
import com.linecorp.bravo.infra.EventBusType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.exception.CancelledException;
import com.linecorp.bravo.utils.CustomToastHelper;
import com.linecorp.bravo.utils.FileUtils;
import com.linecorp.bravo.utils.graphic.BitmapUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.bitmap.loader.BitmapLoader;

public class CameraDataSaveJob extends Job {
    private final static LogObject LOG = LogTag.LOG_INFRA;

    /**
     * Static, so one flag is shared by every instance; setting it before onRun starts makes that
     * run throw CancelledException.
     */
    private static boolean canceled = false;
    /**
     * Every job of this class shares this group, so the queue runs at most one of them at a time.
     */
    private final static String JOB_GROUP = "stickerMake";
    private final static int PRIORITY = 10;

    private CameraModel model;
    private CountDownLatch filterLatch;
    private final GLRenderer glRenderer;

    /**
     * The model and renderer are read later on the queue's consumer thread, so they must still
     * hold the capture when the job runs.
     */
    private CameraDataSaveJob(Activity owner, CameraModel pageModel, FilterAdapter filterAdapter, GLRenderer glRenderer) {
        super(new Params(PRIORITY).groupBy(JOB_GROUP));
        this.model = pageModel;
        this.glRenderer = glRenderer;
    }

    public static void run(Activity owner, CameraModel pageModel, FilterAdapter filterAdapter, GLRenderer glRenderer) {
        LOG.verbose(String.format("%s.run()", CameraDataSaveJob.class.getSimpleName()));
        JobManager stickerJobManager = BravoJobManager.getInstance().getStickerJobManager();
        // Clearing first drops any job still waiting in the queue, so only the latest request is
        // queued.
        stickerJobManager.clear();
        CameraDataSaveJob job = new CameraDataSaveJob(owner, pageModel, filterAdapter, glRenderer);
        stickerJobManager.addJob(job);
    }

    public static boolean getCanceled() {
        return canceled;
    }

    public static void setCanceled(boolean cancel) {
        canceled = cancel;
    }

    @Override
    public void onAdded() {

    }

    /**
     * Runs on a consumer thread of the sticker queue.
     */
    @Override
    public void onRun() throws Throwable {
        try {
            throwIfCanceled();
            processTakenBitmap();
            EventBus.getDefault().post(new EventBusType.CameraDataSavedEvent(true));
        } catch (Exception e) {
            // In debug builds a toast and a log entry show the failure before it is rethrown to
            // the queue.
            if (AppConfig.isDebug()) {
                CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
                LOG.error(e.getMessage(), e);
            }
            // Rethrown so the queue sees the failure; because shouldReRunOnThrowable returns
            // false, the job is not retried and onCancel reports the failure.
            throw e;
        }
    }

    /**
     * Only entry 0 of the taken data is saved. The directory is created before the first save, and
     * the files are written in order. If rotation or filtering fails, the confirm file is already
     * written but the original and face files are not.
     */
    private void processTakenBitmap() throws InterruptedException {
        int dataIndex = 0;

        final String confirmCacheFileName = CacheType.CAMERA_CONFIRM.getCacheFileName(model.getPageId());
        FileUtils.checkAndmkdirs(StickerResourceName.getTakenPath());
        BitmapLoader.saveBitmap(model.getConfirmBitmap(dataIndex), StickerResourceName.getTakenPath() + "/" + confirmCacheFileName);

        CameraModel.TakenData takenData = model.getTakenData(dataIndex);
        // Rotation comes first, so the filter receives the already rotated image.
        Bitmap bitmap = adjustRotation(takenData);
        bitmap = applyGlFilter(bitmap, takenData);

        final String originalCacheFileName = CacheType.CAMERA_ORIGINAL.getCacheFileName(model.getPageId());
        BitmapLoader.saveBitmap(bitmap, StickerResourceName.getTakenPath() + "/" + originalCacheFileName);

        final String faceCacheFileName = CacheType.CAMERA_FACE_INFO.getCacheFileName(model.getPageId());
        BitmapLoader.saveBitmap(model.getTakenData(0).faceBitmap.bitmap, StickerResourceName.getTakenPath() + "/" + faceCacheFileName);
    }

    /**
     * Camera captures are used as held in memory. Picked files are decoded from takenFileName with
     * the angle read from their EXIF orientation tag.
     */
    private Bitmap adjustRotation(CameraModel.TakenData takenData) {
        Bitmap bitmap;
        if (takenData.fromCamera) {
            bitmap = takenData.takenBitmap;
        } else {
            int orientation = 0;
            try {
                ExifInterface exifInf = new ExifInterface(takenData.takenFileName);
                int exifOrientation = exifInf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Only the three rotation tags map to degrees; for example ORIENTATION_ROTATE_270
                // gives 270, while normal, undefined or mirrored tags leave 0.
                switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                // An unreadable EXIF header is logged, and the image is then loaded without
                // rotation.
                LOG.error(e);
            }

            bitmap = BitmapUtils.loadBitmapForConfirmView(takenData.takenFileName, orientation, null);
        }
        return bitmap;
    }

    private Bitmap applyGlFilter(Bitmap bitmap, CameraModel.TakenData takenData) throws InterruptedException {
        // A one-element array lets the anonymous callback store its result where this method can
        // read it after the wait.
        final Bitmap[] resultBitmap = new Bitmap[1];

        if (takenData.fromCamera) {
            resultBitmap[0] = bitmap;
        } else {
            // The filter id comes from the entry at model.handlingIndex; filterId 0 returns the
            // bitmap unchanged and does not use the renderer.
            if (model.getTakenData(model.handlingIndex).filterId == 0) {
                resultBitmap[0] = bitmap;
            } else {
                // A fresh latch for each call; the callback counts it down, which releases the
                // await below.
                filterLatch = new CountDownLatch(1);
                glRenderer.applyFilter(bitmap, new GLRenderer.OnAppliedFilter() {
                    @Override
                    public void onAppliedFilter(Bitmap filteredBitmap) {
                        // The callback may run on another thread; the latch's countDown and await
                        // make this write visible to the waiting job thread.
                        resultBitmap[0] = filteredBitmap;
                        filterLatch.countDown();
                    }
                });
                // This blocks the job thread for at most 10 seconds. If the callback has not fired
                // by then, the save fails before the original file is written.
                if (!filterLatch.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("the GL filter did not answer within 10 seconds");
                }
            }
        }

        return resultBitmap[0];
    }

    private StickerItemData makeStickerItemData() {
        StickerModel stickerData = model.stickerModel;
        StickerItemData stickerItemData = new StickerItemData();
        Date date = new Date();

        int dataIndex = 0;
        stickerItemData.getItemFaceData(dataIndex).headShotHairItemName = model.getTakenData(dataIndex).hairItem.name;
        stickerItemData.getItemFaceData(dataIndex).headShotFaceItemName = model.getTakenData(dataIndex).faceItem.name;
        stickerItemData.date = date;

        return stickerItemData;
    }

    /**
     * The queue calls this when the job is cancelled, and also after a failed run that is not
     * rerun.
     */
    @Override
    protected void onCancel() {
        LOG.info("CameraDataSaveJob is cancelled");
        // Posts the failure so the camera screen is not left waiting for a result.
        EventBus.getDefault().post(new EventBusType.CameraDataSavedEvent(false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    /**
     * Checked before any file is written, so a cancel set through setCanceled aborts the job with
     * nothing saved.
     */
    private void throwIfCanceled() {
        if (getCanceled()) {
            throw new CancelledException();
        }
        // 취소 플래그를 초기화한다.
        canceled = false;
    }
}
