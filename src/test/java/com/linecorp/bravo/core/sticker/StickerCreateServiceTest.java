/*
 * End-to-end tests of the sticker creation service under Robolectric. setUp records each local
 * "making" and "made" broadcast as text in events, inserts two built-in stickers per tab and
 * forgets earlier service starts. savePhoto imitates a camera save: it writes photo files, queues
 * the tab's stickers through StickerCreateManager and asks for creation. startService and
 * deliverStart then hand the newest start request to a built service. waitUntil polls while
 * running the main looper so broadcasts arrive, and the After method waits until no CreateRunnable
 * thread is left, so workers never spill into the next test. Outcomes are read from the recovery
 * queue and the sticker table.
 */
package com.linecorp.bravo.core.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.linecorp.bravo.activity.StickerCreateModel;
import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.core.controller.JsonResourceLoader;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.core.model.StickerModelContainer;
import com.linecorp.bravo.core.type.StickerType;
import com.linecorp.bravo.infra.attribute.OnLoadCompleteListener;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.infra.CacheType;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerCreateRecoveryDao;
import com.linecorp.bravo.storage.db.dao.StickerDao450;
import com.linecorp.bravo.storage.db.table.StickerCreateRecoveryTable;
import com.linecorp.bravo.utils.FileUtils;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import jp.quatenex.common.bitmap.loader.BitmapLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The sticker-making service as the app starts it: after a saved photo, at app start, on a tab change, on a new save. */
@RunWith(RobolectricTestRunner.class)
public class StickerCreateServiceTest {

    /**
     * A solid colour that is unlikely by chance; finding it at the face centre of a made frame
     * shows the saved photo was used.
     */
    private static final int PHOTO_COLOUR = Color.rgb(230, 150, 90);

    /**
     * A synchronized list is used because the receiver adds entries while waitUntil's checks read
     * the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("broadcastActionStickerCreate");
        filter.addAction("broadcastActionStickerCreated");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each event reads "making <id>" or "made <id>", with " creating" appended when
                // the service model reports the id as in progress at that moment; for example,
                // "making spaceman_001 creating".
                String id = StickerCreateService.parseIntent(intent);
                boolean creating = StickerCreateServiceModel.getInstance().isCreating(id);
                events.add((intent.getAction().endsWith("Created") ? "made " : "making ") + id + (creating ? " creating" : ""));
            }
        }, filter);
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            // The spaceman stickers go on page 0 and the nygirl stickers on page 1. The insertion
            // order also fixes the list order that later tests rely on.
            for (String id : Arrays.asList("spaceman_001", "spaceman_002", "nygirl_001", "nygirl_002")) {
                dao.insert(id.startsWith("spaceman") ? 0 : 1, new StickerCoreData(id, id + "_thumbnail.png"));
            }
        }
        // Dropping recorded starts leaves deliverStart only this test's requests.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void waitForWorkers() throws Exception {
        // Only a thread whose stack contains a frame of the inner CreateRunnable counts as busy;
        // the check passes once no thread has one, or fails after waitUntil's deadline.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    for (StackTraceElement element : thread.getStackTrace()) {
                        if (element.getClassName().contains("StickerCreateService$CreateRunnable")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    /** What the camera does when a photo for a tab is saved: files, queue, start, forget the old face. */
    private void savePhoto(int page, int colour) throws Exception {
        StickerCreateModel model = new StickerCreateModel();
        model.setPageIndex(page);
        // Hair item 3 is chosen so the made sticker's hair name can be checked later. The cache
        // file names are derived from the page, so each tab has its own photo files.
        model.setHairShapeItem(JsonResourceLoader.getInstance().getHeadShotHairList().get(3));
        model.setFaceShapeItem(JsonResourceLoader.getInstance().getHeadShotFaceList().get(0));
        model.setConfirmCacheFileName(CacheType.CAMERA_CONFIRM.getCacheFileName(page));
        model.setOriginalCacheFileName(CacheType.CAMERA_ORIGINAL.getCacheFileName(page));
        model.setFaceInfoCacheFileName(CacheType.CAMERA_FACE_INFO.getCacheFileName(page));
        // A colour of 0 skips writing the files, so the queued stickers have no photo to be made
        // from.
        if (colour != 0) {
            Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colour);
            FileUtils.checkAndmkdirs(StickerResourceName.getTakenPath());
            for (String name : Arrays.asList(model.getConfirmCacheFileName(), model.getOriginalCacheFileName(), model.getFaceInfoCacheFileName())) {
                BitmapLoader.saveBitmap(photo, StickerResourceName.getTakenPath() + "/" + name);
            }
        }
        // The steps run in order: take the tab's stickers, queue them for the page, clear their
        // thumbnail URIs, request creation, and only then drop the page's cached faces.
        List<StickerCoreData> stickers = StickerCreateManager.getStickerCoreDataList(model);
        StickerCreateManager.push(model, stickers, page);
        StickerCreateManager.clearThumbUri(stickers);
        StickerCreateManager.createNextSticker(app);
        FilteredBitmapContainer.getInstance().clearFaceBitmaps(page);
    }

    /** Hands the last start request to the service, as the system does. */
    private void deliverStart(ServiceController<StickerCreateService_> service) {
        // Drains the started-service queue and keeps only the last intent, so earlier requests in
        // the same burst are discarded.
        Intent intent = shadowOf(app).getNextStartedService();
        while (shadowOf(app).peekNextStartedService() != null) {
            intent = shadowOf(app).getNextStartedService();
        }
        // startCommand passes flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private ServiceController<StickerCreateService_> startService() {
        // create() runs the service's onCreate before the first start command is delivered.
        ServiceController<StickerCreateService_> service = Robolectric.buildService(StickerCreateService_.class).create();
        deliverStart(service);
        return service;
    }

    private void waitUntil(Callable<Boolean> done) throws Exception {
        // The deadline is 180000 ms, which is three minutes. Each round sleeps 50 ms and then
        // idles the main looper so posted broadcasts and callbacks can run.
        long end = System.currentTimeMillis() + 180000;
        while (!done.call()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForEvents(final String... expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // containsAll ignores order and duplicates, so events may arrive interleaved
                // across workers.
                return events.containsAll(Arrays.asList(expected));
            }
        });
    }

    /**
     * Returns the sticker ids still waiting in the recovery table, in the order the DAO returns
     * them.
     */
    private static List<String> queued() throws Exception {
        List<String> ids = new ArrayList<>();
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
            for (StickerCreateRecoveryTable.Info info : dao.getAllStickerInfo()) {
                ids.add(info.stickerId);
            }
        }
        return ids;
    }

    private static StickerItemData item(String stickerId) {
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            // Returns the first stored item with the given stickerId, or null if there is none.
            for (StickerItemData item : dao.getItemList(Integer.MAX_VALUE)) {
                if (item.stickerId.equals(stickerId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Colour at the centre of the face in frame 1 of spaceman_001 (its frame points centre on 300,200). */
    private static int faceColour(StickerItemData made) {
        Bitmap frame = SelficonImageLoader.loadImageSync(ImageLoaderType.PNG_RESOURCE, made.animationSquaredPngURIs[0]);
        // The centre at body (300, 200) maps to (302, 212) through +35 and ×0.9. OR-ing 0xFF000000
        // sets full alpha so only the colour channels matter.
        return frame.getPixel(Math.round((300 + 35) * 0.9f), Math.round((200 + 35) * 0.9f)) | 0xFF000000;
    }

    private static void assertColour(int expected, int actual) {
        // Passes when each red, green and blue channel is within 7 of the expected value.
        assertTrue(String.format("%08x near %08x", actual, expected), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void savedPhotoBecomesTheTabsAnimatedStickersAlsoAfterAKilledProcess() throws Exception {
        savePhoto(0, PHOTO_COLOUR);
        // The process dies while building the newest row; the next app start resets and restarts.
        new StickerCreateRecoveryDao(new DBContainer()).getWaitingFirstStickerInfo();
        // Clears StickerCreateManager's in-memory state before the next start is requested.
        StickerCreateManager.clear();
        StickerCreateManager.createNextSticker(app);
        startService();

        // Both tab-0 stickers must be reported as in progress while being made, and then as made.
        waitForEvents("making spaceman_001 creating", "made spaceman_001", "making spaceman_002 creating", "made spaceman_002");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return queued().isEmpty();
            }
        });
        // Once the queue is empty, the service model no longer reports spaceman_001 as in
        // progress.
        assertFalse(StickerCreateServiceModel.getInstance().isCreating("spaceman_001"));
        StickerItemData made = item("spaceman_001");
        assertEquals(JsonResourceLoader.getInstance().getHeadShotHairList().get(3).name, made.getItemFaceData(0).headShotHairItemName);
        // The square thumbnail is loaded back and must be MemoryStrategy's sticker thumbnail
        // width.
        assertEquals(MemoryStrategy.getStickerThumbSize(), SelficonImageLoader.loadImageSync(ImageLoaderType.THUMB_CACHE, made.thumbSquaredPngURI).getWidth());
        assertColour(PHOTO_COLOUR, faceColour(made));
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new File(made.gifThumbUri)));
        // The GIF thumbnail file is read with ImageIO and must hold two images.
        assertEquals(2, gif.getNumImages(true));

        // A one-element array lets the anonymous listener set a flag that the polling check reads.
        final boolean[] loaded = new boolean[1];
        StickerModelContainer.getInstance().updateDBListAsync(false, new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean result) {
                loaded[0] = result;
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0];
            }
        });
        // The newest basic row comes first: nygirl_002, nygirl_001, spaceman_002, spaceman_001.
        StickerModel model = StickerModelContainer.getInstance().getSticker("spaceman_001", 3);
        assertEquals(made.gifThumbUri, model.getItemData().gifThumbUri);
        assertEquals(StickerType.HEAD_SHOT, model.getStickerType());
    }

    @Test
    public void tabChangeMovesThatTabsWaitingStickersFirst() throws Exception {
        // Both tabs are queued without photo files, tab 1 last.
        savePhoto(0, 0);
        savePhoto(1, 0);
        // The tab-change request for page 0 is the last start requested, so startService delivers
        // this one.
        StickerCreateService_.intent(app).action("actionTabChanged").extra("paramPageId", 0).start();
        startService();
        // Without photo files no sticker can be made, so every row stays where the boost put it.
        waitForEvents("made spaceman_001", "made spaceman_002", "made nygirl_001", "made nygirl_002");
        // Tab 0's rows now lead the queue even though tab 1 was queued after them, and failed rows
        // are left in place.
        assertEquals(Arrays.asList("spaceman_001", "spaceman_002", "nygirl_001", "nygirl_002"), queued());
    }

    @Test
    public void newSaveStopsTheRunningBuildsWhichAreRemadeWithTheNewPhoto() throws Exception {
        savePhoto(0, PHOTO_COLOUR);
        ServiceController<StickerCreateService_> service = startService();
        // Waiting until page 0's face is cached means a build is underway when the second photo is
        // saved.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FilteredBitmapContainer.getInstance().getFaceBitmap(0) != null;
            }
        });
        savePhoto(0, Color.rgb(90, 160, 220));
        // The new start request is delivered to the same running service instance.
        deliverStart(service);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return queued().isEmpty();
            }
        });
        boolean stopped = false;
        // A log line containing "interrupted" under tag bravo_infra shows that a running build was
        // stopped.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("bravo_infra")) {
            stopped |= log.msg.contains("interrupted");
        }
        assertTrue(stopped);
        // The stored sticker must show the second photo's colour, so it was rebuilt after the
        // stop.
        assertColour(Color.rgb(90, 160, 220), faceColour(item("spaceman_001")));
    }

    @Test
    public void stickerThatCannotBeMadeKeepsItsRowAndTheWorkersGoOn() throws Exception {
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            // An extra tab-1 row is added that this test expects to stay queued while the other
            // tab-1 stickers are made.
            dao.insert(1, new StickerCoreData("nygirl_009", "nygirl_009_thumbnail.png"));
        }
        savePhoto(1, PHOTO_COLOUR);
        startService();
        waitForEvents("made nygirl_001", "made nygirl_002", "made nygirl_009");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The queue must end holding only nygirl_009.
                return queued().equals(Collections.singletonList("nygirl_009"));
            }
        });
        // nygirl_002 still receives its GIF thumbnail, so the failure does not stop the other
        // builds.
        assertNotNull(item("nygirl_002").gifThumbUri);
    }
}
