/*
 * Shows the photo gallery as a sliding panel over the sticker merge screen and turns a picked
 * photo into the stickers view's background. The root view is a DoubleScrollLayout that calls back
 * into this fragment to scroll, fling and measure the list, and to signal the start and end of its
 * exit. When the exit ends, the fragment is removed. A pick is first loaded as the background,
 * then passed to the optional outer listener.
 */
package com.linecorp.bravo.activity.merge;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.linecorp.bravo.activity.camera.controller.GalleryController;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.anim.AlphaAnimationUtils;
import com.linecorp.bravo.widget.DoubleScrollLayout;

public class StickerMergingActivityGalleryFragment extends Fragment implements DoubleScrollLayout.DoubleScrollListener {
    public static final String FRAGMENT_TAG = "galleryFragment";

    private static final int FLING_DURATION = 1000;

    private final StickersView stickersView;
    private final GalleryController galleryController;
    private BackgroundGalleryUILayer uiLayer;

    private DoubleScrollLayout doubleScrollLayout;
    private ListView galleryListView;
    /**
     * Optional; picks are forwarded only when it is non-null.
     */
    private final BackgroundGalleryUILayer.GalleryListener galleryListener;
    private View innerLayout;

    /**
     * The framework's constructor, used when it restores the panel after the activity is recreated.
     * That panel has none of the parts, so the activity puts its own new panel in its place.
     */
    public StickerMergingActivityGalleryFragment() {
        this(null, null, null);
    }

    public StickerMergingActivityGalleryFragment(final GalleryController galleryController,
            final StickersView stickersView, final BackgroundGalleryUILayer.GalleryListener galleryListener) {
        super();

        this.galleryController = galleryController;
        this.stickersView = stickersView;
        this.galleryListener = galleryListener;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.selfiecon_camera_gallery_layout2, container, false);

        initGalleryUI(view);
        initDoubleScrollLayout(view);

        return view;
    }

    private void initGalleryUI(final View view) {
        // Wraps the outer listener so the background load starts before the pick is forwarded.
        uiLayer = new BackgroundGalleryUILayer(getActivity(), view, galleryController, new BackgroundGalleryUILayer.GalleryListener() {
            @Override
            public void onClickItem(final GalleryModel.PhotoItem item) {
                asyncLoadBGPath(item.path);
                if( galleryListener != null ) {
                    galleryListener.onClickItem(item);
                }
            }
        });

    }

    /**
     * A path ending in ".gif" goes to loadSingleImageFromGif and anything else goes to
     * loadBitmapWithRotation; the check is case-sensitive, so "a.GIF" takes the bitmap path.
     */
    public void asyncLoadBGPath(String path) {
        if (path.endsWith(".gif")) {
            asyncLoadGIF(path);
        } else {
            asyncLoadImage(path);
        }
    }

    private void asyncLoadGIF(final String path) {
        stickersView.setBgImages(MergeBackgroundLoader.loadSingleImageFromGif(false, path));
    }

    private void asyncLoadImage(final String path) {
        stickersView.setBgImages(MergeBackgroundLoader.loadBitmapWithRotation(path));
    }

    private void initDoubleScrollLayout(final View view) {
        // The inflated root itself must be the DoubleScrollLayout, or this cast throws.
        doubleScrollLayout = (DoubleScrollLayout) view;
        doubleScrollLayout.setDoubleScrollListener(this);
        // Sets the panel's top-margin lower limit to half; enter then brings the panel in while
        // the background fades in.
        doubleScrollLayout.setTopMarginMinLimitPercent(0.5f);

        galleryListView = (ListView) view.findViewById(R.id.take_gallery_listview);
        innerLayout = view.findViewById(R.id.gallery_inner_layout);

        doubleScrollLayout.enter(0.7f);
        AlphaAnimationUtils.start(view.findViewById(R.id.gallery_background), View.VISIBLE, true);

        // Keeps the list's own scroll offset at zero whenever scrolling settles or the first row
        // is at the top. setScrollY exists only from API 14, so older versions just redraw.
        galleryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if( scrollState == SCROLL_STATE_IDLE ) {
                    if( view.getScrollY() != 0 ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            view.setScrollY(0);
                        }
                        view.invalidate();
                    }
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if( firstVisibleItem == 0 ) {
                    if( view.getScrollY() != 0 ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            view.setScrollY(0);
                        }
                        view.invalidate();
                    }
                }
            }
        });


    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Scrolls the list to its top before starting the exit, which ends in exitEnd removing the
     * fragment.
     */
    public void onBackPressed() {
        uiLayer.scrollToTop();
        doubleScrollLayout.triggerExit();

    }

    @Override
    public void scrollBy(final int dx, final int dy) {
        galleryListView.smoothScrollBy(dy, 0);
    }

    /**
     * While the first row is visible, returns how many pixels it has scrolled off the top, e.g. a
     * top of -30 gives 30. Otherwise it returns the first visible position, a row index, so a
     * nonzero value means the list is not at its top.
     */
    @Override
    public int getScrollY() {
        return (galleryListView.getFirstVisiblePosition() == 0 && galleryListView.getChildAt(0) != null) ?
                -galleryListView.getChildAt(0).getTop()
                : galleryListView.getFirstVisiblePosition();
    }

    @Override
    public void fling(final int velocityY) {
        // Treats the velocity as a distance in pixels and spreads it over FLING_DURATION
        // milliseconds.
        galleryListView.smoothScrollBy(velocityY, FLING_DURATION);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        // Fades the background out as the panel begins to leave.
        AlphaAnimationUtils.start(getView().findViewById(R.id.gallery_background), View.INVISIBLE, true);
    }

    @Override
    public void exitEnd() {
        finishThisFragment();
    }

    /**
     * Skipped when the fragment is detached; commitAllowingStateLoss lets the removal go through
     * even after the activity has saved its state.
     */
    public void finishThisFragment() {
        if (getActivity() != null) {
            getActivity()
                    .getFragmentManager()
                    .beginTransaction()
                    .remove(StickerMergingActivityGalleryFragment.this)
                    .commitAllowingStateLoss();
        }
    }

}
