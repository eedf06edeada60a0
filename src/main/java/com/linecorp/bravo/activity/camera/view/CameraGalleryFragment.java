/*
 * Shows the camera's gallery panel. It inflates a layout whose root is a DoubleScrollLayout, takes
 * the gallery and event controllers from the hosting CameraActivity, builds a GalleryUILayer and
 * starts the gallery load. As the layout's DoubleScrollListener, it maps the outer scroll, fling
 * and position requests onto the inner list view. Closing runs in order: onBackPressed scrolls the
 * list to the top and starts the exit, exitStart fades the background out, and exitEnd leaves edit
 * mode, tells the event controller and removes the fragment.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.linecorp.bravo.activity.camera.CameraActivity;
import com.linecorp.bravo.activity.camera.controller.CameraEventController;
import com.linecorp.bravo.activity.camera.controller.GalleryController;
import com.linecorp.bravo.activity.camera.controller.GalleryModelChangedListener;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.anim.AlphaAnimationUtils;
import com.linecorp.bravo.widget.DoubleScrollLayout;
import com.linecorp.bravo.widget.ScrollDisabledListView;

/**
 * Panel View for gallery.
 *
 */
public class CameraGalleryFragment extends Fragment
        implements DoubleScrollLayout.DoubleScrollListener {
    private final static int FLING_DURATION = 1000;
    private DoubleScrollLayout doubleScrollLayout;
    private ScrollDisabledListView galleryListView;
    private View innerLayout;
    private GalleryController controller;
    private CameraEventController eventController;

    //UI 변경용 레이어.
    private GalleryUILayer uiLayer;
    public static final String FRAGMENT_TAG = "galleryFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.selfiecon_camera_gallery_layout2, container, false);

        // The cast requires the host activity to be a CameraActivity.
        controller = ((CameraActivity) getActivity()).getController().getGalleryController();
        eventController = ((CameraActivity) getActivity()).getController().getEventController();

        // The edit-mode callback built here uses doubleScrollLayout and galleryListView, which are
        // assigned only in initDoubleScrollLayout, so it must not fire before that runs.
        initGalleryUI(rootView);
        initDoubleScrollLayout(rootView);
        controller.load();
        return rootView;
    }

    private void initGalleryUI(View rootView) {
        uiLayer = new GalleryUILayer(getActivity(), rootView, controller.getModel(), controller, eventController, new GalleryModelChangedListener(){

            @Override
            public void notifyEditModeChanged(final boolean isEditMode) {
                // In edit mode both the outer layout's scroll and the list's own scrolling are
                // blocked; leaving edit mode re-enables both.
                doubleScrollLayout.setPreventScroll(isEditMode);

                //스크롤 블록을 위한 extend된 listview에 이벤트 삽입.
                galleryListView.setScrollingEnabled(isEditMode ? false : true);
            }});
    }

    private void initDoubleScrollLayout(View rootView) {
        // The inflated root must be a DoubleScrollLayout or this cast fails.
        doubleScrollLayout = (DoubleScrollLayout) rootView;
        doubleScrollLayout.setDoubleScrollListener(this);
        galleryListView = (ScrollDisabledListView) rootView.findViewById(R.id.take_gallery_listview);
        innerLayout = rootView.findViewById(R.id.gallery_inner_layout);

        doubleScrollLayout.enter(0.7f);
        AlphaAnimationUtils.start(rootView.findViewById(R.id.gallery_background), View.VISIBLE, true);
        galleryListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any leftover vertical offset of the list view itself is reset when scrolling
                // stops, and again whenever the first row is visible. setScrollY exists only from
                // API 14, while invalidate runs on every version.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.getScrollY() != 0) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            view.setScrollY(0);
                        }
                        view.invalidate();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (firstVisibleItem == 0) {
                    if (view.getScrollY() != 0) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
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

    /** The tapped item did not load, so the gallery stays open for another tap. */
    public void onItemLoadFailed() {
        uiLayer.onItemLoadFailed();
    }

    public void onBackPressed() {
        this.uiLayer.scrollToTop();
        this.doubleScrollLayout.triggerExit();
    }

    //listview는 int * subposition으로 지정됨.
    @Override
    public void scrollBy(int scrollX, int scrollY) {
        // Only scrollY is used, passed as a distance with a duration of 0; scrollX is ignored.
        galleryListView.smoothScrollBy(scrollY, 0);
    }

    @Override
    public int getScrollY() {
        // Units differ by case: while the first row is visible this is the pixel offset of its top
        // (a top of -40 gives 40), and once that row is scrolled past it is the first visible
        // row's index (row 3 gives 3).
        int scrollPos;
        if (galleryListView.getFirstVisiblePosition() == 0) {

            View c = galleryListView.getChildAt(0);
            if (c == null) {
                scrollPos = 0;
            } else {
                scrollPos = -c.getTop();
            }
        } else {
            scrollPos = galleryListView.getFirstVisiblePosition();
        }

        return scrollPos;
    }

    @Override
    public void fling(int velocity) {
        // The velocity is used directly as a scroll distance in pixels, spread over FLING_DURATION
        // milliseconds.
        galleryListView.smoothScrollBy(velocity, FLING_DURATION);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        AlphaAnimationUtils.start(getView().findViewById(R.id.gallery_background), View.INVISIBLE, true);
    }

    @Override
    public void exitEnd() {
        // Edit mode is cleared on the model before the event controller hears that the gallery is
        // gone.
        this.controller.getModel().setHistoryEditMode(false);
        this.eventController.notifyGalleryDestroyed();
        finishThisFragment();
    }

    public void finishThisFragment() {
        if (getActivity() != null) {
            // Does nothing once detached; commitAllowingStateLoss lets the removal go through even
            // after the activity's state has been saved.
            getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
