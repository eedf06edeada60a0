/*
 * Runs background workers that turn queued sticker rows from the recovery table into finished
 * stickers. Each start command can raise one page's priority, then stops workers whose sticker has
 * a row in the recovery table, and starts new low-priority threads when none are working. Each
 * worker takes the first waiting row, claims it in runningMap, loads its create model, runs the
 * face and skin filters, saves every other animation frame and a thumbnail to the disc cache,
 * encodes a GIF with ffmpeg, updates the sticker row and deletes the recovery row. Workers share
 * runningMap, workingThreadCount and the FilteredBitmapContainer cache, and serialize filter and
 * ffmpeg work on class locks. Local broadcasts mark the start and end of each build.
 */
package com.linecorp.bravo.core.sticker;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.linecorp.bravo.BravoConst;
import com.linecorp.bravo.activity.StickerCreateModel;
import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.core.controller.FilterAdapter;
import com.linecorp.bravo.core.controller.StickerMaker;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.core.controller.StickerSaver;
import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.SkinColor;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.model.StickerJson;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.ffmpeg.FFmpegHandler;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerCreateRecoveryDao;
import com.linecorp.bravo.storage.db.dao.StickerDao450;
import com.linecorp.bravo.storage.db.table.StickerCreateRecoveryTable;
import com.linecorp.bravo.utils.FileUtils;
import com.linecorp.bravo.utils.HandyProfiler;
import com.linecorp.bravo.utils.RunnableSafely;
import com.linecorp.bravo.utils.device.DeviceUtils;
import com.linecorp.bravo.utils.graphic.ImageUtils;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.lang.LogObject;
import lombok.SneakyThrows;

import org.androidannotations.annotations.EService;

@EService
public class StickerCreateService extends Service {

    private static final LogObject LOG = LogTag.LOG_INFRA;

    /**
     * Threads started per start command: at most 4, and fewer on devices reporting fewer cores;
     * for example, 2 cores give 2 threads.
     */
    private static final int THREAD_COUNT = Math.min(4, DeviceUtils.getCpuCoresCount());

    /**
     * Maps each claimed recovery row to the worker building it. putIfAbsent makes the claim
     * exclusive, and stopThreads scans the entries to find workers to cancel.
     */
    private ConcurrentHashMap<StickerCreateRecoveryTable.Info, CreateRunnable> runningMap;
    /**
     * Number of workers whose loop is live. A worker increments it when it starts and decrements
     * it once, either when it finds an empty queue or when an exception escapes its loop.
     */
    private final AtomicInteger workingThreadCount = new AtomicInteger(0);


    public StickerCreateService() {
        runningMap = new ConcurrentHashMap<StickerCreateRecoveryTable.Info, CreateRunnable>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action skips only the priority step; stopping and starting
        // below run for every command.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(BravoConst.ACTION_TAB_CHANGED)) {
                LOG.debug(String.format("StickerCreateService.onStartCommand(): %s, %d", intent.getAction(), workingThreadCount.get()));
                // Page 0 is used when the extra is missing.
                int pageId = intent.getIntExtra(BravoConst.PARAM_PAGE_ID, 0);
                boostPageIdInWaitingList(pageId);
            }
        }
        LOG.debug(String.format("StickerCreateService.onStartCommand(): %d", workingThreadCount.get()));
        // Sets the cancel flag of each worker building a sticker that has a row in the recovery
        // table. A cancelled worker marks that row not progressing and moves on to the next
        // waiting row.
        stopThreads();
        // New threads start only when no worker is live; otherwise the live workers keep draining
        // the queue, including any rows released by stopThreads. The face cache is cleared first,
        // so the first build for each page filters its face again.
        if (workingThreadCount.get() <= 0) {
            FilteredBitmapContainer.getInstance().clear();
            startThreads();
        } else {
            LOG.info(String.format("StickerCreateService.onStartCommand()" + ": creating"));
        }
        // START_NOT_STICKY tells the system not to recreate the service by itself after it is
        // killed; queued rows remain in the recovery table.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Stopping only sets a flag, so a stopped build ends at its next checkAndThrow and may still
     * finish the step it is in. Each waiting row is compared with every running entry by
     * stickerId.
     */
    @SneakyThrows
    private void stopThreads() {
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
            List<StickerCreateRecoveryTable.Info> waitingList = dao.getAllStickerInfo();
            for (StickerCreateRecoveryTable.Info waiting : waitingList) {
                // Running entries are matched by stickerId rather than by Info equality, because
                // a new save queues the sticker again with a new timestamp.
                for (Map.Entry<StickerCreateRecoveryTable.Info, CreateRunnable> running : runningMap.entrySet()) {
                    if (waiting.stickerId.equals(running.getKey().stickerId)) {
                        running.getValue().stop();
                    }
                }
            }
        } catch (SQLiteCheckedException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @SneakyThrows
    private void boostPageIdInWaitingList(int pageId) {
        // Delegates to the DAO's updatePriority for the page; a database error is logged and the
        // command continues.
        LOG.debug(String.format("%s.boostPageIdInWaitingList(): %d", StickerCreateService.class.getSimpleName(), pageId));
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
            dao.updatePriority(pageId);
        } catch (SQLiteCheckedException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void startThreads() {
        // Each thread gets its own CreateRunnable and therefore its own cancel flag, and runs at
        // Thread.MIN_PRIORITY.
        for (int i = 0; i < THREAD_COUNT; i++) {
            Thread thread = new Thread(new CreateRunnable());
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Read-side view of a worker's one-element flag array. It holds the same array the worker sets
     * in stop(), and checkAndThrow turns a set flag into an InterruptedException that unwinds the
     * build.
     */
    private static class Cancelled {
        private final boolean[] cancelled;

        Cancelled(boolean[] cancelled) {
            super();
            this.cancelled = cancelled;
        }

        void checkAndThrow() throws InterruptedException {
            if (cancelled[0]) {
                throw new InterruptedException();
            }
        }
    }

    /**
     * Worker loop run on its own thread. Its cancelled array is shared with the Cancelled passed
     * into each build, and it is reset to false after each row that gets past the claim.
     */
    private class CreateRunnable extends RunnableSafely {

        private boolean[] cancelled;

        public CreateRunnable() {
            super();
            this.cancelled = new boolean[] { false };
        }

        @Override
        @SneakyThrows
        public void runSafely() throws Exception {
            try {
                LOG.verbose(String.format("%s.CreateRunnable(%d) start", StickerCreateService.class.getSimpleName(), Thread.currentThread().getId()));
                workingThreadCount.incrementAndGet();

                // Looper.prepare throws if it is called twice on one thread, so it runs once here,
                // before the loop.
                Looper.prepare();

                while (true) {
                    StickerCreateRecoveryTable.Info info = null;

                    // Fetches of the first waiting row are serialized across all workers on the
                    // service object. The row is claimed below through runningMap.
                    synchronized (StickerCreateService.this) {
                        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
                            info = dao.getWaitingFirstStickerInfo();
                        }
                    }

                    // An empty queue ends the worker. This path returns normally, so it lowers the
                    // count itself.
                    if (info == null) {
                        LOG.verbose(String.format("%s.CreateRunnable(%d): finish", StickerCreateService.class.getSimpleName(), Thread.currentThread()
                                .getId()));
                        workingThreadCount.decrementAndGet();
                        return;
                    }

                    try {
                        // putIfAbsent returns the current holder when the row is already claimed,
                        // for example by a stopped worker that is still unwinding. The row is then
                        // skipped, and the flag reset and removal at the end of the loop are
                        // bypassed.
                        if (runningMap.putIfAbsent(info, this) != null) {
                            LOG.info(String.format("%s.CreateRunnable(%d): info %s is in runningMap. skip it.", StickerCreateService.class.getSimpleName(),
                                    Thread.currentThread().getId(), info));
                            continue;
                        }
                        createWithId(info, new Cancelled(cancelled));
                    } catch (InterruptedException e) {
                        LOG.info(String.format("%s.CreateRunnable(%d): interrupted: stickerId=%s", StickerCreateService.class.getSimpleName(), Thread.currentThread().getId(), info.stickerId), e);
                        // Released before the row waits again, so the worker that claims it next
                        // builds it instead of skipping it as held.
                        runningMap.remove(info);
                        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
                            dao.updateProgressing(info.stickerId, false);
                        }
                        notifyStickerCreated(info.stickerId);
                    } catch (Exception | Error e) {
                        LOG.warn(String.format("%s.CreateRunnable(%d): stickerId=%s", StickerCreateService.class.getSimpleName(), Thread.currentThread().getId(), info.stickerId), e);
                        notifyStickerCreated(info.stickerId);
                    }

                    // Only this worker's own hold: after a stop, another worker may hold the row.
                    runningMap.remove(info, this);
                    // Clears the flag so that a stop aimed at the previous row does not cancel the
                    // next one.
                    cancelled[0] = false;
                }
            } catch (Exception e) {
                StickerCreateService.this.workingThreadCount.decrementAndGet();
                throw e;
            }
        }

        /**
         * Only sets the flag; the worker reacts at its next checkAndThrow.
         */
        public void stop() {
            cancelled[0] = true;
        }
    }


    /**
     * The create broadcast is sent first, before the model is read from the recovery table and its
     * bitmap is loaded. The first cancel check comes after the load.
     */
    private void createWithId(StickerCreateRecoveryTable.Info info, Cancelled cancelled) throws Exception {
        LOG.debug(String.format("%s.createWithId(): %s", StickerCreateService.class.getSimpleName(), info.stickerId));
        notifyStickerCreate(info.stickerId);

        StickerCreateModel createModel = getStickerCreateModel(info.stickerId);
        createModel.loadBitmap();
        cancelled.checkAndThrow();
        try {
            createSticker(info, createModel, cancelled);
        } catch (InterruptedException e) {
            // A build is stopped by a new save, so the face it filtered may be the old photo's:
            // the page's face is dropped and filtered again from the new photo.
            FilteredBitmapContainer.getInstance().clearFaceBitmaps(createModel.getPageIndex());
            throw e;
        }
    }

    @SneakyThrows
    private StickerCreateModel getStickerCreateModel(String stickerId) throws SQLiteCheckedException {
        // Reads the create model for the id from the recovery table and closes the DAO afterwards;
        // SneakyThrows rethrows DAO errors unchecked.
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
            return dao.getStickerCreateModel(stickerId);
        }
    }

    /**
     * Order matters here. The filters fill FilteredBitmapContainer before saveSticker reads the
     * face from it, and the recovery row is deleted only after the save and the following cancel
     * check pass. A cancelled or failed build therefore leaves its row in the table.
     */
    private void createSticker(StickerCreateRecoveryTable.Info info, StickerCreateModel createModel, Cancelled cancelled) throws Exception {
        HandyProfiler profiler = new HandyProfiler(LogTag.LOG_PERFORMANCE);
        LOG.debug(String.format("%s.createSticker(): %s", StickerCreateService.class.getSimpleName(), info.stickerId));

        StickerCoreData coreData = new StickerCoreData(info.stickerId, null);
        coreData.deserializeDownloadStickerJsonIfNeccesary();
        cancelled.checkAndThrow();

        StickerModel stickerModel = new StickerModel(coreData, null);
        cancelled.checkAndThrow();

        runFilter(stickerModel, createModel, cancelled);
        cancelled.checkAndThrow();
        profiler.tockWithDebug("performance : runFilter : " + createModel.getStickerModel().stickerId);

        saveSticker(stickerModel, createModel, cancelled);
        cancelled.checkAndThrow();

        deleteFromRecoveryDB(info);

        // The file cache and this sticker's animation bitmaps are cleared only on success. Face
        // bitmaps are not cleared here, so runFilter can reuse them for the same page.
        FilterAdapter.getFileCacher().clearCache();
        FilteredBitmapContainer.getInstance().clearAnimationBitmaps(stickerModel);

        profiler.tockWithDebug("performance : createSticker : " + createModel.getStickerModel().stickerId);

    }

    private void runFilter(StickerModel stickerModel, StickerCreateModel createModel, Cancelled cancelled) throws Exception {
        LOG.debug(String.format("%s.runFilter(): %s", StickerCreateService.class.getSimpleName(), stickerModel.getCoreData().stickerId));
        // A new adapter is made for each run with thumb mode off, so these are full-size filter
        // passes.
        FilterAdapter filterAdapter = new FilterAdapter(this);
        filterAdapter.setThumb(false);

        final int stickerBitmapInitialLength = 0;

        // The face filter runs only when the container holds no face for this page, so stickers on
        // one page share one filtered face. The skin filter below runs every time.
        if (FilteredBitmapContainer.getInstance().getFaceBitmap(createModel.getPageIndex()) == null) {
            Bitmap filterBitmap = createModel.getConfirmBitmap(stickerBitmapInitialLength);
            filterBitmap = HeadShotHelper.makeBitmapForFilter(filterBitmap);
            // A cancel check runs before waiting for the filter lock, so a stopped build does not
            // queue behind other workers.
            cancelled.checkAndThrow();

            // Both filter calls hold the FilterAdapter class lock, so only one worker filters at a
            // time.
            synchronized (FilterAdapter.class) {
                filterAdapter.runFilterFaceBitmap(filterBitmap, stickerModel, createModel.getPageIndex(), createModel.getHairShapeItem(), createModel.getFaceShapeItem());
            }
            cancelled.checkAndThrow();
        }

        synchronized (FilterAdapter.class) {
            filterAdapter.runFilterSkinBitmap(stickerModel, createModel.getFaceBitmap(), createModel.getPageIndex());
        }
        cancelled.checkAndThrow();
    }

    /**
     * Saves every other animation frame and a thumbnail made from frame 1, builds the GIF, carries
     * the stored orgThumbUri onto the item, updates the sticker row and broadcasts creation. With
     * no frames it only logs an error: nothing is saved and nothing is broadcast.
     */
    private void saveSticker(StickerModel stickerModel, StickerCreateModel createModel, Cancelled cancelled) throws Exception {
        HandyProfiler profiler = new HandyProfiler(LogTag.LOG_PERFORMANCE);
        LOG.debug(String.format("%s.saveSticker(): %s, %s", StickerCreateService.class.getSimpleName(), stickerModel, createModel));

        StickerItemData item = makeSaveInfo(stickerModel, new Date(), createModel.getHairShapeItem(), createModel.getFaceShapeItem());

        StickerJson stickerJson = stickerModel.getStickerJson();
        // Frame count comes from the sticker JSON and is zero when there is no frame data.
        final int animationLength = (stickerJson.stickerFrameJson == null) ? 0 : stickerJson.stickerFrameJson.frameList.size();
        // 1x1 placeholder that the scaled first frame replaces; the thumbnail save is reached only
        // when frames exist.
        Bitmap thumbBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        StickerMaker stickerMaker = new StickerMaker();
        if (animationLength <= 0) {
            LOG.error("animationLength <= 0 ");
        } else {
            // Frames are numbered from 1 and taken two at a time, and frame i is stored at URI
            // index i-1 to match makeSaveInfo. For example, 20 frames give frames 1, 3, ..., 19 at
            // indices 0, 2, ..., 18, which is ten images.
            for (int i = 1; i <= animationLength; i += 2) {
                Bitmap bitmap = stickerMaker.makeBig(stickerModel, i, createModel.getPageIndex());

                // An immutable copy of the frame is saved. If saving fails, the cache entry for
                // that URI is removed and the loop goes on.
                if (!SelficonImageLoader.saveToDiscCache(ImageLoaderType.PNG_RESOURCE, item.animationSquaredPngURIs[i - 1],
                                                        bitmap.copy(bitmap.getConfig(), false))) {
                    SelficonImageLoader.removeFromDiscCache(ImageLoaderType.PNG_RESOURCE, item.animationSquaredPngURIs[i - 1]);
                    LOG.warn("StickerSaver - fail to save :  saveToDiscCache PNG_RESOURCE PngURI");
                }

                cancelled.checkAndThrow();

                // The thumbnail comes from the first frame only, scaled to MemoryStrategy's
                // sticker thumb size.
                if (1 == i) {
                    thumbBitmap = ImageUtils.scaleGracefully(bitmap, MemoryStrategy.getStickerThumbSize(), true);
                    cancelled.checkAndThrow();
                }
            }
            profiler.tockWithDebug("performance : make sticker 20frame : " + stickerModel.stickerId);

            Bitmap modifiedDisplayImage = thumbBitmap.copy(thumbBitmap.getConfig(), false);

            if (!SelficonImageLoader.saveToDiscCache(ImageLoaderType.THUMB_CACHE, item.thumbSquaredPngURI, modifiedDisplayImage)) {
                SelficonImageLoader.removeFromDiscCache(ImageLoaderType.THUMB_CACHE, item.thumbSquaredPngURI);
                LOG.warn("StickerCreateService - fail to save :  saveToDiscCache PNG_RESOURCE thumbPngURI");
            }
            cancelled.checkAndThrow();

            saveGif(item);
            cancelled.checkAndThrow();

            // orgThumbUri is read from the current sticker row and set on the item, so the update
            // written below carries it over.
            StickerDao450 stickerDao = new StickerDao450(new DBContainer());
            String orgThumbUri = stickerDao.getOrgThumbUri(stickerModel.getCoreData().stickerId);
            stickerDao.close();
            item.orgThumbUri = orgThumbUri;

            writeStickerToDB(stickerModel.getCoreData().stickerId, item);
            cancelled.checkAndThrow();

            notifyStickerCreated(stickerModel.getCoreData().stickerId);
        }
    }

    /**
     * Loads the same even-indexed frames that saveSticker wrote, fills each onto white, hands them
     * to ffmpeg in memory and encodes the GIF at item.gifThumbUri. A temp folder under the
     * sticker's resource directory is created before encoding and deleted after it.
     */
    private void saveGif(StickerItemData item) throws Exception {
        HandyProfiler profiler = new HandyProfiler(LogTag.LOG_PERFORMANCE);
        profiler.tick();

        final String stickerResourcePath = StickerResourceName.getStickerResourceDir(item.stickerId, false);
        final String TEMP_FOLDER_PATH = String.format("%s/temp", stickerResourcePath);

        int count = item.animationSquaredPngURIs.length;
        FileUtils.checkAndmkdirs(TEMP_FOLDER_PATH);

        // ffmpeg handler 실행에서 lock (동시에 load 되지 않도록)
        synchronized (FFmpegHandler.class) {
            FFmpegHandler ffmpegHandler = new FFmpegHandler();

            // ffmpeg is given the size of the last frame loaded; 1x1 is used when there are no
            // frames.
            int memoryBitmapWidth = 1;
            int memoryBitmapHeight = 1;

            for (int i = 0; i < count; i += 2) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Full-size mutable ARGB_8888 decoding lets the canvas below draw into the loaded
                // bitmap itself.
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inMutable = true;
                options.inSampleSize = 1;

                Bitmap memoryBitmap = SelficonImageLoader.loadImageSync(ImageLoaderType.PNG_RESOURCE, item.animationSquaredPngURIs[i],
                        new DisplayImageOptions.Builder().decodingOptions(options).build());

                Canvas canvas = new Canvas(memoryBitmap);
                // DST_OVER paints white only behind existing pixels. Transparent areas become
                // white, opaque pixels stay unchanged, and partly transparent ones are blended
                // over white.
                canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);

                memoryBitmapWidth = memoryBitmap.getWidth();
                memoryBitmapHeight = memoryBitmap.getHeight();

                ffmpegHandler.addMemoryBitmap(memoryBitmap, memoryBitmapWidth, memoryBitmapHeight);
            }

            String[] ffmpegArgs = getFFmpegArgs(item.gifThumbUri, memoryBitmapWidth, memoryBitmapHeight);
            ffmpegHandler.ffmpegMain(ffmpegArgs);

            // Frames are released from the handler while the lock is still held, before another
            // worker can use the handler.
            ffmpegHandler.clearMemoryBitmap();
        }

        profiler.tockWithDebug("performance : saveGif: " + item.stickerId);

        FileUtils.deleteRecursively(TEMP_FOLDER_PATH);
    }

    /**
     * Builds the ffmpeg argument list. The input is raw bgr32 frames of the given size, read from
     * the in-memory input at DEFAULT_FPS. The output is scaled to 320 wide with dithering and
     * written as an 8-bit palette GIF at the same rate, overwriting outPath. For example, 640x640
     * frames give a 320x320 GIF.
     */
    private String[] getFFmpegArgs(final String outPath, final int frameWidth, final int frameHeight) {

        return new String[] {
                "",
                "-c:v", "rawvideo",
                "-f", "rawvideo",
                "-pix_fmt", "bgr32",
                "-s", String.format("%dx%d", frameWidth, frameHeight),
                "-r", String.valueOf(BravoConst.DEFAULT_FPS),
                "-i", "mem",
                "-vf", "scale=320:-1:sws_dither=a_dither", // -1 : keep ratio
                "-r", String.valueOf(BravoConst.DEFAULT_FPS),
                "-pix_fmt", "pal8",
                "-y",
                "-f", "gif",
                outPath
        };
    }

    /**
     * Fills face 0 of a StickerItemData and its output paths. Every URI from StickerSaver uses the
     * one date passed in, so all files of a save share that timestamp. When the container holds a
     * face bitmap that is not recycled, it also writes that bitmap to the JPG cache.
     */
    private static StickerItemData makeSaveInfo(StickerModel stickerModel, Date date, HeadShotItem headShotHairItem, HeadShotItem headShotFaceItem) throws IOException {
        StickerCoreData coreData = stickerModel.getCoreData();
        StickerJson stickerJson = coreData.getStickerJson();
        StickerItemData item = StickerItemData.obtain(stickerJson);

        // Head-shot stickers record the chosen hair and face item names, and fixed head-shots
        // record fixed_01 for both. Other types keep the names set by obtain.
        if (coreData.isHeadShot()) {
            item.getItemFaceData(0).headShotHairItemName = headShotHairItem.name;
            item.getItemFaceData(0).headShotFaceItemName = headShotFaceItem.name;
        } else if (coreData.isFixedHeadShot()) {
            final String fixedShapeName = "fixed_01";
            item.getItemFaceData(0).headShotHairItemName = fixedShapeName;
            item.getItemFaceData(0).headShotFaceItemName = fixedShapeName;
        }

        item.getItemFaceData(0).skinColor = new SkinColor(stickerJson.getSkinColor(0));

        item.getItemFaceData(0).setFaceJpgURI(StickerSaver.generateURI(date, StickerSaver.URIType.FACE_BITMAP, stickerJson, 0));

        FilteredBitmapContainer container = FilteredBitmapContainer.getInstance();
        // Reads face 0 for this sticker type from the shared container filled by runFilter.
        Bitmap origin = container.getFaceBitmap(stickerJson.stickerType, false, 0);
        if (origin != null && !origin.isRecycled()) {
            Bitmap modified = Bitmap.createBitmap(origin);

            if (!SelficonImageLoader.saveToDiscCache(ImageLoaderType.JPG_RESOURCE, item.getItemFaceData(0).getFaceJpgURI(), modified)) {
                SelficonImageLoader.removeFromDiscCache(ImageLoaderType.JPG_RESOURCE, item.getItemFaceData(0).getFaceJpgURI());
                LOG.warn("StickerSaver - fail to save :  saveToDiscCache JPG_RESOURCE faceJpgURI");
            }
        }

        item.date = date;

        item.thumbSquaredPngURI = StickerSaver.generateURI(date, StickerSaver.URIType.THUMB_SQUARE, stickerJson);

        // Only even indices get a URI, each for frame index+1; for example, index 2 holds frame 3.
        // Odd slots stay null, and neither saveSticker nor saveGif reads them.
        if (stickerJson.animation && stickerJson.stickerFrameJson != null) {
            item.animationSquaredPngURIs = new String[stickerJson.stickerFrameJson.frameList.size()];
            for (int i = 0; i < item.animationSquaredPngURIs.length; i += 2) {
                item.animationSquaredPngURIs[i] = StickerSaver.generateAnimationURI(date, StickerSaver.URIType.THUMB_SQUARE, stickerJson, i + 1, false);
            }
        }

        item.gifThumbUri = StickerResourceName.getGifFile(coreData.stickerId);

        return item;
    }

    @SneakyThrows
    private void writeStickerToDB(final String stickerId, StickerItemData item) {
        LOG.debug(String.format("%s.writeStickerToDB(): %s", StickerCreateService.class.getSimpleName(), stickerId));
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            dao.update(stickerId, item);
        }
    }

    /**
     * Adds the id to the shared creating list and sends BROADCAST_ACTION_STICKER_CREATE locally
     * with the id.
     */
    private void notifyStickerCreate(String stickerId) {
        StickerCreateServiceModel.getInstance().addCreatingList(stickerId);

        Intent intent = new Intent(BravoConst.BROADCAST_ACTION_STICKER_CREATE);
        intent.putExtra(BravoConst.PARAM_STICKER_ID, stickerId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent after a success, a cancellation or a failure: it drops the id from the creating list
     * and sends BROADCAST_ACTION_STICKER_CREATED locally.
     */
    private void notifyStickerCreated(String stickerId) {
        LOG.debug(String.format("%s.notifyStickerCreated(): %s", StickerCreateService.class.getSimpleName(), stickerId));
        StickerCreateServiceModel.getInstance().removeCreatingList(stickerId);

        Intent intent = new Intent(BravoConst.BROADCAST_ACTION_STICKER_CREATED);
        intent.putExtra(BravoConst.PARAM_STICKER_ID, stickerId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @SneakyThrows
    private void deleteFromRecoveryDB(StickerCreateRecoveryTable.Info info) {
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
            dao.delete(info);
        }
    }

    /**
     * Reads the sticker id extra that both broadcasts carry.
     */
    public static String parseIntent(Intent intent) {
        return intent.getStringExtra(BravoConst.PARAM_STICKER_ID);
    }

    /**
     * Reads the same sticker id key from a Bundle.
     */
    public static String parseBundle(Bundle bundle) {
        return bundle.getString(BravoConst.PARAM_STICKER_ID);
    }

}
