/*
 * Plays an animated sticker over a chosen background and lets the user save or share the result.
 * onCreate takes the sticker from the intent extras or, failing that, from the shared sticker
 * container. It loads the sticker's frames on worker threads and hands them to the sticker view on
 * the main thread. A horizontal background list sets the view's background; its first position
 * opens a gallery panel instead, and a picked photo comes back through onActivityResult. Save,
 * share and Messenger actions first check free storage, log an event and then run a SaveOperation
 * for GIF or MP4 output, while lastSelectedBgId is shared by the list adapter, the scroll setup
 * and the event logs.
 */
package com.linecorp.bravo.activity.merge;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.linecorp.bravo.BravoConst;
import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.bravo.activity.camera.controller.GalleryController;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.bravo.activity.fb.FacebookCallbackActivity;
import com.linecorp.bravo.activity.merge.gif.GifResourceImageView;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.LaunchMode;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.core.model.StickerModelContainer;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.utils.CustomSnackBarHelper;
import com.linecorp.bravo.utils.ResourceUtils;
import com.linecorp.bravo.utils.SharingUtils;
import com.linecorp.bravo.utils.device.DeviceUtils;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;
import com.linecorp.bravo.widget.hlistview.AbsHListView;
import com.linecorp.bravo.widget.hlistview.AdapterView;
import com.linecorp.bravo.widget.hlistview.HListView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class AnimationStickerMergingActivity extends BaseActivity {

    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1000;
    /**
     * Frame rate given to every animated GIF background in SAMPLE_BG_RES_IDS.
     */
    private static final int DEFAULT_FPS = 10;
    /**
     * Index into SAMPLE_BG_RES_IDS applied when the screen opens; index 0 is the gallery button,
     * so the default is the entry right after it.
     */
    private static final int DEFAULT_BG = 1;

    private StickerMergingActivityGalleryFragment stickerMergingActivityGalleryFragment;
    private StickerShareFragment stickerShareFragment;
    /**
     * Position in SAMPLE_BG_RES_IDS of the current background; 0 stands for a gallery photo, and
     * the adapter never draws a check mark there.
     */
    private int lastSelectedBgId = DEFAULT_BG;
    private String stickerId = "";

    private StickerModel stickerModel;
    private StickersView stickerAnimationView;
    private RelativeLayout editLayout;
    private RelativeLayout mergingBottomLayout;

    /**
     * Pixel sizes read once per instance and used by setupLayoutSize to fit the bottom bar beneath
     * the sticker area.
     */
    private float mergingBottomHeightPx  = ResourceUtils.getDimension(R.dimen.merging_bottom_height);
    private float mergingBottomMinimumHeightPx  = ResourceUtils.getDimension(R.dimen.merging_bottom_minimum_height);
    private float stickerBgListPx = ResourceUtils.getDimension(R.dimen.edit_sticker_bg_list_size);

    private BaseAdapter bgAdapter;
    private HListView bgList;

    private GalleryController  galleryController;

    /**
     * Background choices in list order, where position 0 is the gallery button and is never
     * applied as a background. Position 1 is the default and is the only entry built with a second
     * drawable. The PNG entries follow, and then the GIF entries, each built from a thumbnail, an
     * asset path and a frame rate.
     */
    StickerBg[] SAMPLE_BG_RES_IDS = {
            new PngResStickerBg(R.drawable.edit_btn_gotogallery_normal),

            new PngResStickerBg(R.drawable.edit_img_album_none, R.drawable.sticker_bg_none),

            new PngResStickerBg(R.drawable.photo_bg_00),
            new PngResStickerBg(R.drawable.photo_bg_01),
            new PngResStickerBg(R.drawable.photo_bg_02),
            new PngResStickerBg(R.drawable.photo_bg_03),
            new PngResStickerBg(R.drawable.photo_bg_04),
            new PngResStickerBg(R.drawable.photo_bg_05),
            new PngResStickerBg(R.drawable.photo_bg_06),

            new GifResStickerBg(R.drawable.thumb_animation_bg_00, "images/animation_bg_00.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_01, "images/animation_bg_01.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_02, "images/animation_bg_02.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_03, "images/animation_bg_03.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_04, "images/animation_bg_04.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_05, "images/animation_bg_05.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_06, "images/animation_bg_06.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_07, "images/animation_bg_07.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_08, "images/animation_bg_08.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_09, "images/animation_bg_09.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_10, "images/animation_bg_10.gif", DEFAULT_FPS),
            new GifResStickerBg(R.drawable.thumb_animation_bg_11, "images/animation_bg_11.gif", DEFAULT_FPS),
    };


    /**
     * Opens this screen for a result under the sticker-edit request code, so the caller receives
     * the outcome in its own onActivityResult. The sticker id, model and launch param put here are
     * read back by updateIntentParams and setupShareButton.
     */
    public static void startActivity(LaunchParam paramLaunchParam, Activity fromActivity,
                                     String stickerId, StickerModel selectedSticker, boolean isFromCameraActivity) {
        /* start edit activity */
        Intent startIntent = new Intent(fromActivity, AnimationStickerMergingActivity.class);
        startIntent.putExtra(BravoConst.PARAM_LAUNCH_PARAM, paramLaunchParam);
        startIntent.putExtra(BravoConst.PARAM_STICKER_ID, stickerId);
        startIntent.putExtra(BravoConst.PARAM_STICKER_MODEL, selectedSticker);
        startIntent.putExtra(BravoConst.PARAM_FROM_CAMERA, isFromCameraActivity);

        fromActivity.startActivityForResult(startIntent, BravoConst.REQUEST_CODE_STICKER_EDIT_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized here, before the Messenger share path can run.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.selfiecon_animation_stickder_merging_activity);

        editLayout = (RelativeLayout) findViewById(R.id.edit_layout);
        bgList = (HListView) findViewById(R.id.animation_sticker_bg_selector);
        stickerAnimationView = (StickersView) findViewById(R.id.sticker_animation_view);
        mergingBottomLayout = (RelativeLayout) findViewById(R.id.merging_bottom_layout);

        // The controller is created and loaded before the gallery fragment that receives it is
        // constructed further down.
        galleryController = new GalleryController(this);
        galleryController.load();

        // These steps rely on the views found above, and setupBackground must run before any list
        // click or setCursorToGallery call, because it creates bgAdapter.
        setupShareButton();
        setupLayoutSize();
        setupBackground();

        //parse intent params
        updateIntentParams();

        if (stickerModel != null) {
            // animate at half of the sticker's fps, at least one frame per second
            int animationFps = stickerModel.getStickerJson().fps / 2;
            if (animationFps <= 0) {
                animationFps = 1;
            }
            // The per-frame delay in milliseconds. A sticker fps of 20 gives animationFps 10 and a
            // delay of 100 ms; fps 1 gives 1000 ms.
            int frameDelayMs =  1000 / animationFps;

            stickerAnimationView.setAnimationDelay(frameDelayMs);

            loadStickerImages();
        }

        // The animation starts right away; the sticker frames arrive later through the
        // loadStickerImages callback, so at first only the background may be shown.
        stickerAnimationView.startAnimation();
        lastSelectedBgId = DEFAULT_BG;
        // The default background is applied directly because no list click happens at startup.
        onBackgroundLoaded(SAMPLE_BG_RES_IDS[lastSelectedBgId].getBitmaps());
        // The panel shares the gallery controller and the sticker view; tapping a photo in it
        // moves the list cursor to the gallery position.
        stickerMergingActivityGalleryFragment = new StickerMergingActivityGalleryFragment(
                galleryController, stickerAnimationView,
                new BackgroundGalleryUILayer.GalleryListener() {
                    @Override
                    public void onClickItem(GalleryModel.PhotoItem photo) {
                        setCursorToGallery();
                    }
                });
        // A gallery panel the framework restored after a recreation has no parts: the new one
        // takes its place before the panel's view is made.
        if (getFragmentManager().findFragmentByTag(StickerMergingActivityGalleryFragment.FRAGMENT_TAG) != null) {
            getFragmentManager().beginTransaction().replace(R.id.gallery_fragment_container,
                    stickerMergingActivityGalleryFragment, StickerMergingActivityGalleryFragment.FRAGMENT_TAG).commit();
            // Runs the replace at once, so the fresh panel is attached before anything else
            // touches the fragment manager.
            getFragmentManager().executePendingTransactions();
        }

        // A single share panel is created and reused each time the share button is tapped.
        stickerShareFragment = new StickerShareFragment();

        setupBgListScroll();
    }

    /**
     * Marks the gallery entry as current; since position 0 never shows a check mark, every check
     * in the list is cleared.
     */
    private void setCursorToGallery() {

        lastSelectedBgId = 0;
        bgAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls the list once so the selected background sits in the middle. The list width is 0
     * before layout, so the work waits for the first scroll callback with a nonzero width. For
     * example, a width of 1080 px and an item size of 180 px give a left offset of 450 px.
     */
    private void setupBgListScroll() {
        bgList.setOnScrollListener(new AbsHListView.OnScrollListener() {
            // Keeps the centering to a single run; later scrolls by the user are left alone.
            boolean isConfigured = false;

            public void onScrollStateChanged(AbsHListView view, int scrollOldState, int scrollNewState) {
                updateScroll(view);

            }

            public void onScroll(
                    AbsHListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount)
            {
                updateScroll(view);
            }

            private void updateScroll(AbsHListView view) {
                if (!isConfigured && view.getWidth() != 0) {
                    bgList.setSelectionFromLeft(lastSelectedBgId, (int)((view.getWidth() - ResourceUtils.getDimension(R.dimen.edit_sticker_bg_list_size))/ 2.f));
                    isConfigured = true;
                }
            }

        });
    }

    /**
     * Stops the animation that onCreate started on the sticker view.
     */
    protected void onDestroy() {
        super.onDestroy();
        stickerAnimationView.stopAnimation();
    }

    /**
     * Loads the frames listed in animationSquaredPngURIs and, once every frame is in, adds them to
     * the view as one animated sticker.
     */
    private void loadStickerImages() {
        asyncLoadImages(stickerModel.getItemData().animationSquaredPngURIs, new OnAsyncImageLoaded() {
            @Override
            public void onLoaded(Bitmap[] bitmaps) {
                stickerAnimationView.addStickerModel(new ImageAnimationStickerModel(bitmaps));
            }
        });
    }

    /**
     * Only even-indexed URIs are used, so 6 URIs give 3 bitmaps from indexes 0, 2 and 4, and an
     * odd length such as 5 gives 2. One thread per frame fills its own slot. The thread whose
     * decrement reaches zero posts the callback to the main thread, so the callback runs once,
     * after every slot is written. With fewer than two URIs no thread starts and the callback
     * never runs.
     */
    public void asyncLoadImages(String[] pngURIs, OnAsyncImageLoaded callback) {
        final Bitmap[] bitmaps = new Bitmap[pngURIs.length / 2];
        // The shared counter makes sure exactly one thread sees zero, however the threads finish.
        final AtomicInteger remainTasks = new AtomicInteger(bitmaps.length);
        for (int i = 0; i < pngURIs.length/2; i++) {
            final String uri = pngURIs[i * 2];
            // A final copy of the loop index is needed for the anonymous Runnable to capture it.
            final int finalI = i;

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    bitmaps[finalI] = SelficonImageLoader.loadImageSync(ImageLoaderType.PNG_RESOURCE, uri);
                    if (remainTasks.decrementAndGet() == 0) {
                        // The callback is posted to the main looper because it touches views.
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(bitmaps);
                            }
                        });
                    }
                }
            })).start();
        }
    }

    /**
     * Receives the frames in URI order, on the main thread.
     */
    private interface OnAsyncImageLoaded {
        void onLoaded(Bitmap bitmaps[]);
    }

    /**
     * The Parcelable extra wins; without it, the sticker is looked up in the container by id and
     * database index, with the index defaulting to 0. The result can still be null, in which case
     * onCreate loads no frames.
     */
    private void updateIntentParams() {
        Intent intent = getIntent();
        stickerId = intent.getStringExtra(BravoConst.PARAM_STICKER_ID);
        stickerModel = intent.getParcelableExtra(BravoConst.PARAM_STICKER_MODEL);

        // case when using sticker from db
        if (stickerModel == null) {
            int stickerDbIndex = intent.getIntExtra(BravoConst.PARAM_STICKER_DB_INDEX, 0);

            StickerModelContainer stickerModelContainer = StickerModelContainer.getInstance();
            stickerModel = stickerModelContainer.getSticker(stickerId, stickerDbIndex);
        }
    }

    /**
     * Needs the launch param extra. A Messenger launch shows only the Messenger button, and any
     * other launch shows only the share button.
     */
    private void setupShareButton() {
        LaunchParam launchParam = getIntent().getParcelableExtra(BravoConst.PARAM_LAUNCH_PARAM);
        if (launchParam.launchMode == LaunchMode.FROM_MESSENGER) {
            findViewById(R.id.merging_bottom_facebook_messenger_button).setVisibility(View.VISIBLE);
            findViewById(R.id.merging_bottom_share_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.merging_bottom_facebook_messenger_button).setVisibility(View.GONE);
            findViewById(R.id.merging_bottom_share_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shrinks the bottom bar so the sticker area can be at least as tall as it is wide. The check
     * runs on the first layout pass and again whenever the bounds change.
     */
    private void setupLayoutSize(){
        editLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            boolean isFirst = true;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom || isFirst) {
                    isFirst = false;

                    int width = right - left;
                    int height = bottom - top;

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int mergingLayMinHeight = (int) (mergingBottomMinimumHeightPx + 0.5f);
                    int mergingLayMaxHeight = (int) (mergingBottomHeightPx + 0.5f);


                    int bgListHeight = (int) (stickerBgListPx + 0.5f);
                    // Height left for the sticker when the bar is at full height and the list is
                    // shown.
                    int stickerViewHeight = height - mergingLayMaxHeight - bgListHeight;

                    // With width 1080, bar 400 and list 200, a height of 1800 leaves 1200, which
                    // is not below 1080, so nothing changes. A height of 1600 leaves 1000, and the
                    // bar shrinks by 80 to 320, but never below its minimum height.
                    if (stickerViewHeight < width) {
                        RelativeLayout.LayoutParams pram = (RelativeLayout.LayoutParams) mergingBottomLayout.getLayoutParams();
                        pram.height = Math.max(mergingLayMinHeight, mergingLayMaxHeight - (width - stickerViewHeight));
                        mergingBottomLayout.setLayoutParams(pram);
                    }
                }
            }
        });
    }

    /**
     * The adapter reads entries straight from SAMPLE_BG_RES_IDS by position rather than through
     * getItem.
     */
    private void setupBackground() {

        bgAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return SAMPLE_BG_RES_IDS.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // Recycled item views are reused, and only a missing one is inflated.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                    view = inflater.inflate(R.layout.selfiecon_sticker_bg_list_item, viewGroup, false);
                }

                GifResourceImageView imageView = (GifResourceImageView) view.findViewById(R.id.sticker_bg_list_item_img);
                imageView.setImageResource(SAMPLE_BG_RES_IDS[position].getThumbResId());

                View check = view.findViewById(R.id.selected_icon_view);
                // The check mark shows only on the selected position and never on the gallery
                // button at 0.
                check.setVisibility(position != lastSelectedBgId || position == 0 ? View.GONE : View.VISIBLE);

                return view;
            }
        };
        bgList.setAdapter(bgAdapter);
        bgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 toggles the gallery panel and leaves the current background in place;
                // any other position becomes the selection and its bitmaps are applied.
                if (position != 0) {
                    lastSelectedBgId = position;
                    bgAdapter.notifyDataSetChanged();
                    onBackgroundLoaded(SAMPLE_BG_RES_IDS[position].getBitmaps());
                } else {
                    onGallery();
                }
            }
        });
    }

    private void onBackgroundLoaded(BitmapHolder bitmaps) {
        stickerAnimationView.setBgImages(bitmaps);
    }

    /**
     * Refuses to save unless DeviceUtils reports at least 5.0 units of free storage, and shows an
     * error otherwise. Otherwise it shows a chooser whose buttons each close the dialog before
     * starting a GIF or MP4 save.
     */
    public void onSave(View view) {
        if (DeviceUtils.getAvailableStorage() < 5.0f) {
            CustomSnackBarHelper.showError(this, R.string.alert_unable_save_sticker_lack);
        } else {
            NStatHelper.sendEvent("Edit", "edt", "savebutton");
            {
                final Dialog dlg = saveDialog();
                // A Dialog builds its content in onCreate, which first runs on show, so the
                // buttons can be found only after this call.
                dlg.show();
                dlg.findViewById(R.id.save_as_gif_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();
                        saveGif();
                    }
                });
                dlg.findViewById(R.id.save_as_mp4_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();
                        saveMp4();
                    }
                });
            }
        }
    }

    /**
     * Saves the animation as a temporary GIF and sends it through Facebook Messenger.
     */
    public void onClickFacebookMessenger(View view) {
        if (DeviceUtils.getAvailableStorage() < 5.0f) {
            CustomSnackBarHelper.showError(this, R.string.alert_unable_take_sticker_lack);
        } else {
            // The logged detail is the sticker id, the background position and the count of
            // animated stickers.
            NStatHelper.sendEvent("Edit", "edt", "facebookmessengerbutton",
                    String.format("%s,%s,%d",
                            stickerId,
                            lastSelectedBgId,
                            stickerAnimationView.getAnimationStickerCount()));

            final Dialog progressDialog = loadingDialog();
            progressDialog.show();

            // Writes a temporary GIF without a watermark; a null result just closes the progress
            // dialog and sends nothing.
            saveWhenBgLoaded(true, false, new SaveOperation.OnSaveDone() {
                @Override
                public void onSaveDone(String resultFile) {
                    progressDialog.dismiss();
                    if (resultFile != null) {
                        Uri fileUri = Uri.fromFile(new File(resultFile));
                        FacebookCallbackActivity.startActivityToFinishAndSend(AnimationStickerMergingActivity.this, fileUri);
                    }
                }
            });

        }
    }

    /**
     * Shows the share panel and stores the sticker id, background position and sticker count
     * through SharingUtils for the share flow.
     */
    public void onClickShareButton(View view) {
        if (DeviceUtils.getAvailableStorage() < 5.0f) {
            CustomSnackBarHelper.showError(this, R.string.alert_unable_take_sticker_lack);
        } else {
            NStatHelper.sendEvent("Edit", "edt", "sharebutton");

            String docString = String.format("%s,%s,%d",
                    stickerId,
                    lastSelectedBgId,
                    stickerAnimationView.getAnimationStickerCount());


            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.share_fragment_container, stickerShareFragment, StickerShareFragment.FRAGMENT_TAG);
            ft.commit();

            SharingUtils.setNclickDocString(docString);
        }
    }

    /**
     * Waits until the sticker view reports its background as loaded, then builds a GIF
     * SaveOperation over frames up to maxFrameIndex. Posting to the main looper makes the save
     * start on the main thread, whatever thread onBgLoaded calls back on.
     */
    public void saveWhenBgLoaded(final boolean isTemp, final boolean addWaterMark, final SaveOperation.OnSaveDone onSaveDone) {

        final android.os.Handler mainThreadHandler = new android.os.Handler(Looper.getMainLooper());
        stickerAnimationView.onBgLoaded(new Runnable() {
            @Override
            public void run() {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final int maxFrameIndex = stickerAnimationView.maxFrameIndex();
                        SaveOperation saveOp = new SaveOperation(maxFrameIndex, stickerId,
                                SaveOperation.FileType.GIF, stickerAnimationView,
                                isTemp, addWaterMark, onSaveDone);
                        saveOp.run();
                    }
                });
            }
        });
    }

    /**
     * Builds a transparent, non-cancelable progress dialog; every caller dismisses it in its
     * OnSaveDone callback.
     */
    public Dialog loadingDialog() {
        Dialog dlg = new Dialog(AnimationStickerMergingActivity.this) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.save_progress_dialog);
            }
        };
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setCancelable(false);
        return dlg;
    }

    @Override
    public void finish() {

        super.finish();
    }

    /**
     * Clones the sticker only while the view allows it, and otherwise shows the copy-limit toast.
     */
    public void onClone(View view) {
        if (stickerAnimationView.isStickerCloneable()) {
            stickerAnimationView.cloneSticker();
        } else {
            Toast.makeText(AnimationStickerMergingActivity.this, R.string.alert_edit_sticker_copy_limit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the gallery panel: it is shown when hidden and removed when visible. Committing
     * while allowing state loss lets the toggle go ahead even after the activity state has been
     * saved.
     */
    private void onGallery() {
        if (stickerMergingActivityGalleryFragment != null) {
            if (!stickerMergingActivityGalleryFragment.isVisible()) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.gallery_fragment_container, stickerMergingActivityGalleryFragment, StickerMergingActivityGalleryFragment.FRAGMENT_TAG);
                ft.commitAllowingStateLoss();
            } else {
                getFragmentManager().beginTransaction().remove(stickerMergingActivityGalleryFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Handles only photo picks from the gallery panel; results for any other request code are
     * ignored.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case BackgroundGalleryUILayer.PHOTO_PICK_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    // The picked URI is resolved to a file path through the MediaStore DATA
                    // column.
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // A null cursor, an empty one or one without a path skips the background
                    // update entirely.
                    if (cursor != null) {
                        boolean hasRow = cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String imgDecodableString = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        cursor.close();
                        if (imgDecodableString != null) {
                            // The panel loads the picked path as the background, then the list
                            // cursor moves to the gallery entry.
                            stickerMergingActivityGalleryFragment.asyncLoadBGPath(imgDecodableString);
                            setCursorToGallery();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * The share panel takes the back press first, then the gallery panel, and only when neither is
     * present does the activity handle it.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag(StickerShareFragment.FRAGMENT_TAG) != null) {
            ((StickerShareFragment)fragmentManager.findFragmentByTag(StickerShareFragment.FRAGMENT_TAG)).onBackPressed();
        } else if (fragmentManager.findFragmentByTag(StickerMergingActivityGalleryFragment.FRAGMENT_TAG) != null) {
            ((StickerMergingActivityGalleryFragment)fragmentManager.findFragmentByTag(StickerMergingActivityGalleryFragment.FRAGMENT_TAG)).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Saves a permanent GIF with a watermark, and the completion snackbar appears without the
     * result path being checked.
     */
    public void saveGif() {

        NStatHelper.sendEvent("Edit", "edt", "savetogifbutton",
                String.format("%s,%s,%d",
                        stickerId,
                        lastSelectedBgId,
                        stickerAnimationView.getAnimationStickerCount()));

        final Dialog progressDialog = loadingDialog();
        progressDialog.show();

        SaveOperation.OnSaveDone onSaveDone = new SaveOperation.OnSaveDone() {
            @Override
            public void onSaveDone(String resultFile) {
                progressDialog.dismiss();
                CustomSnackBarHelper.show(AnimationStickerMergingActivity.this, R.string.edit_save_completed);
            }
        };
        saveWhenBgLoaded(false, true, onSaveDone);

    }
    /**
     * Saves a permanent MP4 with a watermark, and the completion snackbar appears without the
     * result path being checked.
     */
    public void saveMp4() {

        NStatHelper.sendEvent("Edit", "edt", "savetomp4button",
                String.format("%s,%s,%d",
                        stickerId,
                        lastSelectedBgId,
                        stickerAnimationView.getAnimationStickerCount()));

        final Dialog progressDialog = loadingDialog();
        progressDialog.show();

        SaveOperation.OnSaveDone onSaveDone = new SaveOperation.OnSaveDone() {
            @Override
            public void onSaveDone(String resultFile) {
                progressDialog.dismiss();
                CustomSnackBarHelper.show(AnimationStickerMergingActivity.this, R.string.edit_save_completed);
            }
        };

        saveMp4(false, true, onSaveDone);

    }
    /**
     * Unlike the GIF path, this does not wait for the background to load. The frame bound is three
     * times the view's maxFrameIndex, so a maxFrameIndex of 20 gives 60.
     */
    public void saveMp4(final boolean isTemp,
                             final boolean addWaterMark,
                             final SaveOperation.OnSaveDone onSaveDone) {
        final int maxFrameIndex = stickerAnimationView.maxFrameIndex() *3;

        SaveOperation saveOp = new SaveOperation(maxFrameIndex, stickerId,
                SaveOperation.FileType.MP4, stickerAnimationView,
                isTemp, addWaterMark, onSaveDone);
        saveOp.run();


    }

    /**
     * Builds the save-type chooser in the bottom-right corner. With that gravity the window's x
     * and y offsets count in from the right and bottom edges.
     */
    private Dialog saveDialog() {
        Dialog dlg = new Dialog(this) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.selfiecon_choose_saving_type_dialog);
            }

        };
        Window window = dlg.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        wmlp.x = (int)ResourceUtils.getDimension(R.dimen.choose_saving_dialog_right);
        wmlp.y = (int)ResourceUtils.getDimension(R.dimen.choose_saving_dialog_bottom);
        return dlg;
    }



}
