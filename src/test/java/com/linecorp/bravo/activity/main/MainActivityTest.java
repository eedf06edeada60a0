/*
 * Robolectric tests of the main screen, launched through StartApp with the saved-photo flag on.
 * StartApp.settle runs pending work after each action. The tests check tabs and thumbnail rows,
 * the broadcasts that mark a sticker as being made and then made, the shoot and top buttons, how
 * loadTabInfo splits stickers into pages, and cancelling a thumbnail load when a cell is rebound.
 * firstRow asks a page's adapter for row 0 with no view to reuse, so each call gets a newly built
 * row.
 */
package com.linecorp.bravo.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.linecorp.bravo.StartApp;
import com.linecorp.bravo.activity.camera.CameraActivity;
import com.linecorp.bravo.activity.merge.AnimationStickerMergingActivity;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.sticker.StickerCreateServiceModel;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerDao450;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.widget.SlidingTabLayout;
import com.linecorp.lineselfie.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A GIF of two 2x2 frames, red then blue, looping. */
    private static final String TWO_FRAME_GIF = "R0lGODlhAgACAIEAAP8AAAAA/wAAAP///yH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAAAgACAAACAwQIFAAh+QQACgAAACwAAAAAAgACAAACA0yYFAA7";

    /**
     * Application context shared by the broadcast, file and started-service checks below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity_ main;

    @Before
    public void openMainScreen() throws Exception {
        // The flag is set before launch and cleared after each test, so it does not carry into the
        // next one.
        StartApp.photoSaved(true);
        main = (MainActivity_) StartApp.launch().get();
    }

    @After
    public void forgetSavedPhoto() throws InterruptedException {
        StartApp.photoSaved(false);
    }

    @Test
    public void showsATabOfThumbnailsPerBuiltinStickerTabThenSettingsAndTellsTheServiceOfTabChanges() throws Exception {
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.proto_main_tab_view);
        // Tab views are found by their position tag, so the last of the three tabs has tag 2.
        assertEquals(3, tabs.getTabCount());
        assertEquals(View.VISIBLE, tabs.findViewWithTag(2).findViewById(R.id.main_tab_item_icon_view).getVisibility());

        ViewGroup row = firstRow(0);
        // Row 0 of page 0 holds two cells; the second shows a thumbnail with its dimmed layer
        // visible.
        assertEquals(2, row.getChildCount());
        View cell = row.getChildAt(1);
        assertNotNull(((ImageView) cell.findViewById(R.id.proto_main_fragment_list_sub_item_image_view)).getDrawable());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.proto_main_fragment_list_sub_item_image_dimmed_view).getVisibility());

        // Tapping tab 1 must start the service with actionTabChanged. The loop drains every
        // started service and keeps the last matching intent, so earlier starts do not matter; if
        // none matches, tabChanged stays null and getIntExtra throws.
        tabs.findViewWithTag(1).performClick();
        StartApp.settle();
        Intent tabChanged = null;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
            if ("actionTabChanged".equals(service.getAction())) {
                tabChanged = service;
            }
        }
        assertEquals(1, tabChanged.getIntExtra("paramPageId", -1));
    }

    @Test
    public void aStickerBeingMadeSpinsThenLoopsItsGifAndATapOpensTheMergeScreen() throws Exception {
        // Marking spaceman_002 as being created and broadcasting must show spinners on tab 0 and
        // on the second cell of page 0's first row.
        StickerCreateServiceModel.getInstance().addCreatingList("spaceman_002");
        broadcast("broadcastActionStickerCreate", "spaceman_002");
        View tab = ((SlidingTabLayout) main.findViewById(R.id.proto_main_tab_view)).findViewWithTag(0);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.main_tab_item_loading_layout).getVisibility());
        assertEquals(View.VISIBLE, firstRow(0).getChildAt(1).findViewById(R.id.main_loading_layout).getVisibility());

        File gif = new File(app.getFilesDir(), "spaceman_002.gson");
        // The decoded GIF bytes go to a file whose path the sticker's gifThumbUri is then updated
        // to.
        Files.write(gif.toPath(), Base64.decode(TWO_FRAME_GIF, Base64.DEFAULT));
        StickerItemData made = new StickerItemData();
        made.gifThumbUri = gif.getPath();
        // try-with-resources closes the DAO once the row is updated.
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            dao.update("spaceman_002", made);
        }
        // The sticker leaves the creating list before the created broadcast, after which tab and
        // cell must stop spinning and the cell's GIF view must hold a GifDrawable.
        StickerCreateServiceModel.getInstance().removeCreatingList("spaceman_002");
        broadcast("broadcastActionStickerCreated", "spaceman_002");
        assertEquals(View.GONE, tab.findViewById(R.id.main_tab_item_loading_layout).getVisibility());
        View cell = firstRow(0).getChildAt(1);
        assertTrue(((ImageView) cell.findViewById(R.id.proto_main_fragment_list_sub_item_gif_image_view)).getDrawable() instanceof GifDrawable);

        cell.performClick();
        // A tap on the finished cell must start the merge screen for a result.
        ShadowActivity.IntentForResult merge = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AnimationStickerMergingActivity.class.getName(), merge.intent.getComponent().getClassName());
    }

    @Test
    public void theShootButtonOpensTheCameraForThePageAndTheTopButtonScrollsThePageUp() throws Exception {
        View page = ((MainStickerFragment) main.mainModel.getFragmentAsListener(0)).getView();
        page.findViewById(R.id.main_shoot_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The request code and a paramPageId of 0 tie the camera request to the page whose shoot
        // button was tapped.
        assertEquals(1977, camera.requestCode);
        assertEquals(0, camera.intent.getIntExtra("paramPageId", -1));

        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            // Eight stickers, okgo_001 to okgo_008, go into tab 1. loadTabInfo rebuilds the pages,
            // and page 1 then has enough rows to scroll to position 4.
            for (int i = 1; i <= 8; i++) {
                dao.insert(1, new StickerCoreData("okgo_00" + i, "okgo_00" + i + "_thumbnail.png"));
            }
        }
        main.mainController.loadTabInfo();
        ((ViewPager) main.findViewById(R.id.proto_main_viewpager)).setCurrentItem(1);
        StartApp.settle();
        ListView list = ((MainStickerFragment) main.mainModel.getFragmentAsListener(1)).listView;
        list.setSelection(4);
        StartApp.settle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        // The top button must scroll the current page's list back to position 0.
        main.findViewById(R.id.main_top_button).performClick();
        StartApp.settle();
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void loadTabInfoGivesEachRunOfRowsOfOneTabItsOwnPage() throws Exception {
        // One sticker is added to tab 1, then one to tab 0. The result is four pages: the page
        // with id 0 at index 2 opens with okgo_002, and settings comes last at index 3.
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            dao.insert(1, new StickerCoreData("okgo_001", "okgo_001_thumbnail.png"));
            dao.insert(0, new StickerCoreData("okgo_002", "okgo_002_thumbnail.png"));
        }
        main.mainController.loadTabInfo();
        StartApp.settle();

        assertEquals(4, main.mainModel.getPageCount());
        assertEquals(0, main.mainModel.getPageId(2));
        assertEquals(MainModel.MainPageType.SETTINGS, main.mainModel.getPageType(3));
        assertEquals(3, main.mainModel.getStickerList(1).size());
        assertEquals("okgo_002", main.mainModel.getStickerList(2).get(0).stickerId);
    }

    @Test
    public void aRecycledCellBoundToABuiltinStickerDropsItsPendingThumbnailLoad() throws Exception {
        ListView list = ((MainStickerFragment) main.mainModel.getFragmentAsListener(0)).listView;
        // The second sticker of page 0 gets a non-builtin thumbnail name, so binding its cell
        // starts a THUMB_CACHE load, seen as a loading URI on the image view.
        StickerCoreData sticker = main.mainModel.getStickerList(0).get(1);
        String builtin = sticker.thumbnailImage;
        sticker.thumbnailImage = "spaceman_002_thumb";
        ViewGroup row = firstRow(0);
        ImageView image = (ImageView) row.getChildAt(1).findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
        assertNotNull(ImageLoaderType.THUMB_CACHE.getLoader().getLoadingUriForView(image));

        // Restoring the builtin name and rebinding the same row view, as a recycled list cell is,
        // must drop the pending load.
        sticker.thumbnailImage = builtin;
        list.getAdapter().getView(0, row, list);
        assertNull(ImageLoaderType.THUMB_CACHE.getLoader().getLoadingUriForView(image));
    }

    private ViewGroup firstRow(int page) {
        ListView list = ((MainStickerFragment) main.mainModel.getFragmentAsListener(page)).listView;
        // A null convertView makes the adapter inflate a new row, which is not the one shown on
        // screen.
        return (ViewGroup) list.getAdapter().getView(0, null, list);
    }

    private void broadcast(String action, String stickerId) throws InterruptedException {
        // A local broadcast carrying the sticker id as paramStickerId; settle then runs the
        // receivers and the UI work they post.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(action).putExtra("paramStickerId", stickerId));
        StartApp.settle();
    }
}
