/*
 * Robolectric tests that drive the animated sticker merge screen. Each test's setUp first puts two
 * rendered sticker frames into the image cache, then starts the screen the way a calling activity
 * would, and waits until the sticker view has loaded them. The helpers read pixels from a drawing
 * of the view, mapped onto a 640-unit square. They also tap and drag with synthetic touch events,
 * answer gallery picks through a stub content provider, save through the dialogs and measure the
 * written files with the ffprobe command. The fields controller, activity and stickersView are
 * shared by every helper, and they are replaced whenever open runs again or the screen is
 * recreated.
 */
package com.linecorp.bravo.activity.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linecorp.bravo.activity.fb.FacebookCallbackActivity;
import com.linecorp.bravo.activity.merge.gif.GifDecoder;
import com.linecorp.bravo.core.model.LaunchMode;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.controller.StickerSaver;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.model.StickerJson;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;
import com.linecorp.bravo.widget.hlistview.HListView;
import com.linecorp.lineselfie.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The merge screen as the main screen opens it, with a sticker the service has made: two shown
 * frames (red, then blue) of a sticker at 10 fps.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationStickerMergingActivityTest {
    /**
     * Position in the background selector list that chooseBackground scrolls to and taps; the
     * tests that use it expect a GIF background there.
     */
    private static final int FIRST_GIF_BG = 9;

    /**
     * Kept so that the back test can recreate the screen through the same controller.
     */
    private ActivityController<AnimationStickerMergingActivity> controller;
    /**
     * Reassigned by open and after a recreate; the helpers always read the current value.
     */
    private AnimationStickerMergingActivity activity;
    /**
     * The view every pixel, touch and frame-count check works on.
     */
    private StickersView stickersView;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the buildFromYcon launch; the messenger test calls open a second
        // time with the param its callback activity passes on.
        open(LaunchParam.buildFromYcon());
    }

    /**
     * Seeds the cache, starts the screen with the given launch param and blocks until the sticker
     * frames are loaded; it overwrites controller, activity and stickersView.
     */
    private void open(LaunchParam launchParam) throws Exception {
        // as the sticker service leaves it: the odd frames rendered into the PNG cache, at even slots
        StickerCoreData coreData = new StickerCoreData("spaceman_001");
        // This model has no item data; its JSON is only used to build the cache URIs below.
        StickerJson json = new StickerModel(coreData, null).getStickerJson();
        StickerItemData itemData = new StickerItemData();
        // Four slots, of which only 0 and 2 get a URI; slots 1 and 3 stay null.
        itemData.animationSquaredPngURIs = new String[4];
        // A single Date is shared, so both frame URIs carry the same time.
        Date date = new Date();
        for (int i = 0; i < 4; i += 2) {
            Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            // Slot 0 is red and slot 2 is blue, so the two playing frames can be told apart by
            // colour.
            frame.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            // The frame number passed is i + 1: slot 0 asks for frame 1 and slot 2 for frame 3.
            itemData.animationSquaredPngURIs[i] = StickerSaver.generateAnimationURI(date,
                    StickerSaver.URIType.THUMB_SQUARE, json, i + 1, false);
            // The bitmap is stored in the disc cache under that URI, so the screen finds it there
            // rather than rendering it.
            SelficonImageLoader.saveToDiscCache(ImageLoaderType.PNG_RESOURCE, itemData.animationSquaredPngURIs[i], frame);
        }
        StickerModel sticker = new StickerModel(coreData, itemData);

        // A plain activity, driven to resumed, acts as the caller so that the launch intent can be
        // captured.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Under Robolectric the start is only recorded on the caller's shadow; nothing is launched
        // yet.
        AnimationStickerMergingActivity.startActivity(launchParam, main, sticker.stickerId, sticker, false);
        // The screen is built from the captured intent, and setup runs create through resume.
        controller = Robolectric.buildActivity(AnimationStickerMergingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        stickersView = (StickersView) activity.findViewById(R.id.sticker_animation_view);
        // Frames load off the main thread. The screen counts as ready once maxFrameIndex reports
        // 2.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return stickersView.maxFrameIndex() == 2;
            }
        });
    }

    /**
     * Polls the condition up to 3000 times. Between checks it advances the main looper by 10 ms
     * and sleeps 5 ms of real time, so that background threads can progress. If the condition
     * holds at once, no idling happens. The worst case is about 30 s of looper time.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        boolean done = false;
        // The assignment inside the loop test keeps the last result, so the loop exits as soon as
        // a check returns true, without a further idle.
        for (int i = 0; i < 3000 && !(done = condition.call()); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // Fails the test when all 3000 tries are used up.
        assertTrue(done);
    }

    /** The 640x640 sticker square on the view: centred when the view is wide, at its bottom when tall. */
    private android.graphics.Rect square() {
        // Uses the laid-out size, so the result is only meaningful after layout.
        int w = stickersView.getWidth();
        int h = stickersView.getHeight();
        // Example: a 1080x1920 view is tall, giving Rect(0, 840, 1080, 1920); a 1920x1080 view is
        // wide, giving Rect(420, 0, 1500, 1080).
        return w > h ? new android.graphics.Rect((w - h) / 2, 0, (w + h) / 2, h) : new android.graphics.Rect(0, h - w, w, h);
    }

    /** Colour at a point of the square, in its 640 units, as the screen shows it. */
    private int colorAt(int x, int y) {
        // A fresh full-size snapshot is drawn on each call, so the result shows the frame the view
        // is on right now.
        Bitmap shot = Bitmap.createBitmap(stickersView.getWidth(), stickersView.getHeight(), Bitmap.Config.ARGB_8888);
        stickersView.draw(new Canvas(shot));
        android.graphics.Rect square = square();
        // The multiplication comes before the integer division. Example: with the square at top
        // 840 and side 1080, the point (320, 320) reads pixel (540, 1380).
        return shot.getPixel(square.left + x * square.width() / 640, square.top + y * square.height() / 640);
    }

    private void chooseBackground(int position) throws Exception {
        HListView list = (HListView) activity.findViewById(R.id.animation_sticker_bg_selector);
        // Scrolls so that the wanted position is the first visible child; the tap then lands in
        // the middle of that child.
        list.setSelectionFromLeft(position, 0);
        // The tap is a real touch sequence, so the list's own click handling selects the item.
        tap(list, list.getChildAt(0).getWidth() / 2, list.getHeight() / 2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Choosing the GIF background makes the view report maxFrameIndex 8;
                // chooseBackground is only ever called with FIRST_GIF_BG.
                return stickersView.maxFrameIndex() == 8;
            }
        });
    }

    private void tap(View view, int x, int y) {
        // Both events share one down time, and the up comes 50 ms later at the same point, with no
        // move in between.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private String snackbarText() {
        // Only valid while the snackbar's text view is in the layout; otherwise findViewById
        // returns null and this call throws.
        return ((TextView) activity.findViewById(R.id.sb__text)).getText().toString();
    }

    @Test
    public void playsTheStickerFramesAtHalfItsFps() throws Exception {
        // 1000 / 5 is a 200 ms delay per frame, that is 5 fps, half the sticker's 10 fps.
        assertEquals(1000 / 5, stickersView.getAnimationDelay());
        int shown = colorAt(320, 320);
        // Advancing exactly one delay must move the view to the other frame.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        int next = colorAt(320, 320);
        // Either order is accepted, because the frame showing when the test starts is not fixed.
        assertTrue(shown == Color.RED && next == Color.BLUE || shown == Color.BLUE && next == Color.RED);
        // Point (10, 10) lies outside the sticker; with no background chosen, it is white.
        assertEquals(Color.WHITE, colorAt(10, 10));
    }

    @Test
    public void gifBackgroundIsResampledToTenFpsAndChecked() throws Exception {
        chooseBackground(FIRST_GIF_BG);
        // three frames of 250 ms at 10 fps: ticks 0-2, 3-5 and 6-7
        assertEquals(0xfff44336, colorAt(600, 20));
        HListView list = (HListView) activity.findViewById(R.id.animation_sticker_bg_selector);
        // The chosen item, as the first visible child, shows its selected icon.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.selected_icon_view).getVisibility());
        // After scrolling, child 0 holds position 1, which is not the chosen item, so its icon
        // must be hidden even when the row view is reused.
        list.setSelectionFromLeft(1, 0);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.selected_icon_view).getVisibility());
    }

    /**
     * Registered under the authority "picked" by the device-photo test. Public and static so that
     * Robolectric can create it.
     */
    public static class PickedImages extends ContentProvider {
        /**
         * Set by pickFromDevice before each result is delivered; it stays until the next pick.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The only column is DATA, which the screen reads for the file path of the picked
            // item.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // A null path yields an empty cursor, so the pick then resolves to no file at all.
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not used by these tests: insert returns null, and delete and update report
         * zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void pickFromDevice(File file) {
        // Needs the gallery panel open: the caller must first have tapped list position 0.
        View gallery = activity.getFragmentManager().findFragmentByTag("galleryFragment").getView();
        // The tag is an autoboxed Integer 0, so only a view tagged with an equal Integer matches.
        gallery.findViewWithTag(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery item must start a pick for result; the intent is taken from the shadow so it
        // can be answered.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Set before the result is delivered, because the screen queries the provider while
        // handling that result.
        PickedImages.path = file == null ? null : file.getPath();
        // The URI's authority "picked" routes the screen's query to PickedImages.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/images/1")));
    }

    @Test
    public void backgroundFromTheDevicePhotoCroppedOrGifFirstFrame() throws Exception {
        HListView list = (HListView) activity.findViewById(R.id.animation_sticker_bg_selector);
        // List position 0 opens the device gallery panel that pickFromDevice looks up.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Gives the fragment transaction time to attach the panel's view.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Robolectric.setupContentProvider(PickedImages.class, "picked");

        // A 300x200 photo, wider than the square, so the checks below show how it is fitted.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File file = new File(activity.getExternalFilesDir(null), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        pickFromDevice(file);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Green near one corner and almost no red near the opposite corner mean the photo
                // covers the whole square. The thresholds leave room for JPEG noise.
                return Color.green(colorAt(20, 20)) > 240 && Color.red(colorAt(620, 620)) < 15;
            }
        });
        // A photo from the device clears the selected icon from every visible list item.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.selected_icon_view).getVisibility());
        }

        // the first frame of the 48x48 GIF: a dark bar on the left third of a light field
        File gif = new File(activity.getExternalFilesDir(null), "background.gif");
        // The source path is relative to the test's working directory.
        java.nio.file.Files.copy(new File("src/main/assets/images/animation_bg_00.gif").toPath(), gif.toPath());
        pickFromDevice(gif);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // High red at x = 500 is the light field, and low green at x = 100 is the dark bar
                // in the left third.
                return Color.red(colorAt(500, 320)) > 200 && Color.green(colorAt(100, 320)) < 60;
            }
        });
        // A GIF from the device adds only its first frame: the count stays at 2, unlike the 8 that
        // choosing the GIF from the list gives.
        assertEquals(2, stickersView.maxFrameIndex());

        // a pick the provider has no row for, then a photo that is gone: no background, no crash
        pickFromDevice(null);
        // This path names a file that was never written.
        pickFromDevice(new File(activity.getExternalFilesDir(null), "gone.jpg"));
        // A one-element array, because the anonymous Runnable can only capture a final variable.
        final boolean[] closed = new boolean[1];
        // The test waits for this runnable to run, so the last two picks have been handled before
        // it ends.
        stickersView.onBgLoaded(new Runnable() {
            public void run() {
                closed[0] = true;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return closed[0];
            }
        });
    }

    @Test
    public void arrangesStickers() throws Exception {
        // All coordinates below are view pixels taken from the square, not the 640 units colorAt
        // uses.
        android.graphics.Rect square = square();
        int side = square.width();
        int left = square.left;
        int top = square.top;
        // Tapping the centre selects the single sticker; with only one sticker, it cannot be
        // deleted.
        tap(stickersView, left + side / 2, top + side / 2);
        assertTrue(stickersView.isStickerDraggable());
        assertTrue(!stickersView.isDeletable());

        // drag the selected sticker by a quarter of the square to the right
        long now = SystemClock.uptimeMillis();
        stickersView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + side / 2, top + side / 2, 0));
        // A short 20 px step comes before the long move, with the same down time throughout.
        stickersView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, left + side / 2 + 20, top + side / 2, 0));
        // Example: with a side of 1080, the finger goes from 540 to 810, which is 270 px or 160
        // square units, so the sticker centre moves from 320 to 480.
        stickersView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, left + side * 3 / 4, top + side / 2, 0));
        stickersView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, left + side * 3 / 4, top + side / 2, 0));
        // The sticker has left x = 270 and now covers x = 480.
        assertEquals(Color.WHITE, colorAt(270, 320));
        assertNotEquals(Color.WHITE, colorAt(480, 320));

        // Nine clones added to the original make 10 stickers.
        for (int i = 1; i < 10; i++) {
            activity.onClone(null);
        }
        assertEquals(10, stickersView.getAnimationStickerCount());
        // An eleventh clone is refused with the copy-limit toast, and the count stays at 10.
        activity.onClone(null);
        assertEquals(activity.getString(R.string.alert_edit_sticker_copy_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(10, stickersView.getAnimationStickerCount());
        // With more than one sticker, the selected one can be deleted.
        assertTrue(stickersView.isDeletable());

        // With no stickers left, nothing stays selected for dragging.
        stickersView.clearStickerModels();
        assertTrue(!stickersView.isStickerDraggable());
    }

    /**
     * xy holds x, y pairs, one per pointer, with ids 0, 1 and so on; an odd last value is ignored.
     * Down and event times are 0, and the x and y precision are 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchScalesTheStickerOnAViewLaidOutBelowItsParentsTop() throws Exception {
        // Moves the view 60 px down within its parent and keeps its size, so its own coordinates
        // and its parent's differ by 60 px.
        stickersView.layout(0, 60, stickersView.getWidth(), 60 + stickersView.getHeight());
        android.graphics.Rect square = square();
        float x = square.centerX();
        float y = square.centerY();
        float side = square.width();
        // Before the pinch, x = 410 lies beyond the sticker's right edge.
        assertEquals(Color.WHITE, colorAt(410, 320));
        tap(stickersView, (int) x, (int) y);
        assertTrue(stickersView.isStickerDraggable());

        // the second finger moves from a sixteenth to a quarter of the square away: the most scale
        stickersView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The pointer index 1 is shifted into the action, so this event is the second finger going
        // down.
        stickersView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                x, y, x + side / 16, y));
        // Example: with a side of 1080, the finger gap grows from 67.5 px to 270 px, four times as
        // wide.
        stickersView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x + side / 4, y));
        // The sticker, now scaled, reaches x = 410.
        assertNotEquals(Color.WHITE, colorAt(410, 320));
    }

    private File save(int buttonId) throws Exception {
        // The directory must exist, or dir.list() returns null and the count throws.
        final File dir = new File(com.linecorp.bravo.utils.SaveUtils.getPath());
        final int before = dir.list().length;
        ViewGroup bottom = (ViewGroup) activity.findViewById(R.id.merging_bottom_layout);
        // The second child of the bottom bar opens the save-format dialog, where buttonId chooses
        // the format.
        bottom.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        // Once the format is chosen, the latest dialog is the progress dialog; the wait ends when
        // it hides.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        // Exactly one new file is expected for each save.
        assertEquals(before + 1, dir.list().length);
        assertEquals(activity.getString(R.string.edit_save_completed), snackbarText());
        File[] files = dir.listFiles();
        // File sorts by path, so the new file is taken to be the one whose path sorts last.
        java.util.Arrays.sort(files);
        return files[files.length - 1];
    }

    private String mediaRow(Uri table) {
        Cursor cursor = activity.getContentResolver().query(table,
                new String[] {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        // Reads the last row, so the table must have at least one row; an empty cursor would make
        // getString throw.
        cursor.moveToLast();
        String row = cursor.getString(0) + " " + cursor.getString(1);
        cursor.close();
        return row;
    }

    private static String probe(File file) throws Exception {
        // Counts the decoded frames of the first video stream and prints width,height,frames as
        // one bare CSV line. The ffprobe command must be on the PATH.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", file.getPath())
                .redirectErrorStream(true).start();
        // Example: a 640x640 GIF of 8 frames yields "640,640,8".
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return line;
    }

    @Test
    public void savesGifAndMp4WithWatermarkAndMediaStoreRow() throws Exception {
        // The GIF background brings 8 frames, and the clone makes a second sticker.
        chooseBackground(FIRST_GIF_BG);
        activity.onClone(null);

        File gif = save(R.id.save_as_gif_btn);
        assertTrue(gif.getName().startsWith("spaceman_001_") && gif.getName().endsWith(".gif"));
        assertEquals("640,640,8", probe(gif));
        final Bitmap[] first = new Bitmap[1];
        GifDecoder decoder = new GifDecoder();
        decoder.setOnLoadFrameCallback(new GifDecoder.OnLoadFrame() {
            // Returning false stops decoding after the first frame.
            public boolean onLoadFrame(Bitmap frame, int delayMs) {
                first[0] = frame;
                return false;
            }
        });
        decoder.read(new FileInputStream(gif));
        int watermark = first[0].getPixel(520, 590);
        // The test takes a red channel strictly between 60 and 200 at this point near the
        // bottom-right corner as the watermark.
        assertTrue(Color.red(watermark) < 200 && Color.red(watermark) > 60);
        // The new media row carries the file name as its title and the GIF MIME type.
        assertEquals(gif.getName() + " image/gif", mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        File mp4 = save(R.id.save_as_mp4_btn);
        assertTrue(mp4.getName().endsWith(".mp4"));
        assertEquals("640,640,24", probe(mp4));
        // The MP4 is recorded in the video table, not the image table.
        assertEquals(mp4.getName() + " video/mp4", mediaRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // a save canceled before it starts writes no file and adds no row; a later save still runs
        String[] files = gif.getParentFile().list();
        String row = mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        SaveOperation canceled = new SaveOperation(2, "spaceman_001", SaveOperation.FileType.GIF, stickersView, false, false, null);
        // Cancelled before run, so run must return without writing anything.
        canceled.cancel();
        canceled.run();
        final String[] temp = new String[1];
        // Differs from the cancelled save only in the fifth argument. The test waits for the
        // callback's path and then expects an unchanged directory listing and the same last media
        // row.
        new SaveOperation(2, "spaceman_001", SaveOperation.FileType.GIF, stickersView, true, false, new SaveOperation.OnSaveDone() {
            public void onSaveDone(String outPath) {
                temp[0] = outPath;
            }
        }).run();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return temp[0] != null;
            }
        });
        assertEquals(files.length, gif.getParentFile().list().length);
        assertEquals(row, mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    /** Installs an app with a launcher activity that also takes the given intent. */
    public static void install(String packageName, String action, String scheme, String type) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        packageManager.addIntentFilterForActivity(component, filter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
    }

    private View shareIcon(String label) {
        ViewGroup icons = (ViewGroup) activity.findViewById(R.id.detail_share_icon_layout);
        for (int row = 0; row < icons.getChildCount(); row++) {
            // Children that are not rows are skipped.
            if (!(icons.getChildAt(row) instanceof ViewGroup)) {
                continue;
            }
            ViewGroup rowLayout = (ViewGroup) icons.getChildAt(row);
            for (int i = 0; i < rowLayout.getChildCount(); i++) {
                // Every item in a row must have this text view, or the call below throws.
                TextView text = (TextView) rowLayout.getChildAt(i).findViewById(R.id.detail_share_item_text);
                // Matches on a text prefix, so the first item whose text starts with the label
                // wins.
                if (text.getText().toString().startsWith(label)) {
                    return rowLayout.getChildAt(i).findViewById(R.id.detail_share_item_image);
                }
            }
        }
        // Null when no item matches, as for an app that is not installed.
        return null;
    }

    private Intent shareThrough(String label) throws Exception {
        // Clears earlier starts, so the intent returned comes from this click.
        shadowOf(activity).clearNextStartedActivities();
        shareIcon(label).performClick();
        final Intent[] started = new Intent[1];
        // The share may first write its file, so the start can come only after some looper time.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void sharesToInstalledAppsWithTheSavedFile() throws Exception {
        // Both apps accept SEND for video/mp4.
        install("com.facebook.katana", Intent.ACTION_SEND, null, "video/mp4");
        install("org.example.video", Intent.ACTION_SEND, null, "video/mp4");
        activity.onClickShareButton(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(shareIcon("Message"));
        // No app with this label was installed, so no icon appears for it.
        assertEquals(null, shareIcon("Twitter"));

        Intent facebook = shareThrough("Facebook");
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("video/mp4", facebook.getType());
        // The stream extra is a URI whose path points at the saved MP4, which must be non-empty.
        File video = new File(((Uri) facebook.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);

        // The second app is found by its package name.
        Intent other = shareThrough("org.example.video");
        assertEquals("org.example.video", other.getPackage());
        assertEquals("video/*", other.getType());
    }

    @Test
    public void messengerReplyReturnsAGifWithTheProtocolExtras() throws Exception {
        // A pick in the thread category, carrying a thread token, as the messaging app sends it.
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.addCategory(FacebookCallbackActivity.ORCA_THREAD_CATEGORY_20150314);
        pick.putExtra(FacebookCallbackActivity.EXTRA_THREAD_TOKEN_KEY, "thread-1");
        ActivityController<FacebookCallbackActivity> callback =
                Robolectric.buildActivity(FacebookCallbackActivity.class, pick).setup();
        // The callback activity starts the app; its launch param is in the "paramLaunchParam"
        // extra.
        Intent appStart = shadowOf(callback.get()).getNextStartedActivity();
        LaunchParam launchParam = appStart.getParcelableExtra("paramLaunchParam");
        assertEquals(LaunchMode.FROM_MESSENGER, launchParam.launchMode);

        // Reopens the merge screen in messenger mode, replacing the screen that setUp opened.
        open(launchParam);
        // In this mode the share button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.merging_bottom_share_button).getVisibility());
        activity.findViewById(R.id.merging_bottom_facebook_messenger_button).performClick();
        final Intent[] send = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                send[0] = shadowOf(activity).getNextStartedActivity();
                return send[0] != null;
            }
        });
        // The screen's send intent goes back to the waiting callback activity, which must then
        // finish with a result.
        callback.newIntent(send[0]);
        assertTrue(callback.get().isFinishing());
        Intent result = shadowOf(callback.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(callback.get()).getResultCode());
        assertEquals("thread-1", result.getStringExtra(FacebookCallbackActivity.EXTRA_THREAD_TOKEN_KEY));
        assertEquals(FacebookCallbackActivity.PROTOCOL_VERSION_20150314,
                result.getIntExtra(FacebookCallbackActivity.EXTRA_PROTOCOL_VERSION, 0));
        assertEquals(activity.getString(R.string.facebook_app_id), result.getStringExtra(FacebookCallbackActivity.EXTRA_APP_ID));
        assertEquals("image/gif", result.getType());
        // The GIF has the two frames that open seeded into the cache.
        assertEquals("640,640,2", probe(new File(result.getData().getPath())));
    }

    @Test
    public void messengerReplyAfterTheProcessWasRecreatedKeepsItsThread() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.addCategory(FacebookCallbackActivity.ORCA_THREAD_CATEGORY_20150314);
        pick.putExtra(FacebookCallbackActivity.EXTRA_THREAD_TOKEN_KEY, "thread-1");
        android.os.Bundle state = new android.os.Bundle();
        // Saves the callback activity's state as it stands after the pick.
        Robolectric.buildActivity(FacebookCallbackActivity.class, pick).setup().saveInstanceState(state);
        // a new process: the static thread params are gone; the task brings the pick back
        org.robolectric.util.ReflectionHelpers.setStaticField(FacebookCallbackActivity.class, "mThreadParams", null);
        ActivityController<FacebookCallbackActivity> callback =
                Robolectric.buildActivity(FacebookCallbackActivity.class, pick).create(state).start();
        // Sent from the screen that setUp opened; the URI only needs a path.
        FacebookCallbackActivity.startActivityToFinishAndSend(activity, Uri.parse("file:///sticker.gif"));
        callback.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(callback.get()).getResultCode());
        // The token must survive without the static field.
        assertEquals("thread-1", shadowOf(callback.get()).getResultIntent()
                .getStringExtra(FacebookCallbackActivity.EXTRA_THREAD_TOKEN_KEY));
    }

    @Test
    public void backClosesThePanelsThenTheScreen() throws Exception {
        activity.onClickShareButton(null);
        // Lets the share panel come in before back is pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.onBackPressed();
        // Two seconds cover the panel closing before the fragment is looked up.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("mergeActivityShareFragment"));
        HListView list = (HListView) activity.findViewById(R.id.animation_sticker_bg_selector);
        // Position 0 opens the gallery panel.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the open gallery panel comes back when the screen is recreated, e.g. on rotation
        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("galleryFragment").getView());
        // Each back press closes one level: the panel first, and the screen only after that.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("galleryFragment"));
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
