/*
 * Runs the hair and face shape pickers at the bottom of the camera take screen. Each of the two
 * horizontal lists shows one item container of the headshot shape model, and a tap only forwards
 * its position to the event controller. The layer changes its views only from callbacks of the
 * model-change listener it registers in setController. Initialize, picture-taken and
 * take-mode-changed callbacks reset the panel's visibility and height, redraw both lists and
 * center the selected items, retrying while a list is not yet laid out. In the short-height UI an
 * open/close button toggles the panel, which slides 85 dip and then re-anchors its layout rules.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.CameraModelChangedListener;
import com.linecorp.bravo.activity.camera.model.CameraHeadShotShapeModel;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.CameraTakeUIType;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.RunnableSafely;
import com.linecorp.bravo.utils.ScreenSizeHelper;
import com.linecorp.bravo.utils.anim.EndAnimationListener;
import com.linecorp.bravo.utils.anim.TranslateAnimationUtils;
import com.linecorp.bravo.utils.graphic.GraphicUtils;
import com.linecorp.bravo.widget.hlistview.AdapterView;
import com.linecorp.bravo.widget.hlistview.HListView;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraHeadshotShapeLayer {
    private static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * Number of delayed retries scrollToCenterInListView makes while a list has no second child;
     * at 100 ms apart, centering is attempted for about 300 ms after the first try.
     */
    private static final int RETRY_CNT = 3;

    private final Activity owner;
    private final CameraModel model;
    private final CameraHeadShotShapeModel mHeadShotShapeModel;
    /**
     * Hair and face lists each get their own adapter, built over the matching item container of
     * the shape model.
     */
    private HListView hairListView;
    private HeadShotListAdapter hairListAdapter;
    private HListView faceListView;
    private HeadShotListAdapter faceListAdapter;
    /**
     * Looked up only in the SHORT_HEIGHT take UI and stays null otherwise, which
     * initHeadshotShapeLayout checks before use.
     */
    private View openCloseButton;
    /**
     * Assigned in setController after construction; the click handlers call through it, so they
     * rely on setController having run first.
     */
    private CameraController controller;

    private View rootView;

    /**
     * Reaches this layer only after setController registers it with the event controller.
     */
    private CameraModelChangedListener listener = new CameraModelChangedListener() {

        @Override
        public void notifyHairShapeSelected() {
            // Redraws the rows so the new selection state shows, then nudges scrolling if the
            // selected item now sits at or beside a visible edge.
            hairListAdapter.notifyDataSetChanged();
            tickPositionIfEdgePosition(mHeadShotShapeModel.getSelectedHairIndex(), hairListView);
        }

        @Override
        public void notifyFaceShapeSelected() {
            faceListAdapter.notifyDataSetChanged();
            tickPositionIfEdgePosition(mHeadShotShapeModel.getSelectedFaceIndex(), faceListView);
        }

        @Override
        public void notifyInitialize() {
            // Layout is reset before the lists are refreshed; centering comes last because it may
            // have to wait for layout and be deferred.
            initHeadshotShapeLayout();

            notifyHairShapeSelected();
            notifyFaceShapeSelected();
            scrollToCenterInListView(hairListView, mHeadShotShapeModel.getSelectedHairIndex(), RETRY_CNT);
            scrollToCenterInListView(faceListView, mHeadShotShapeModel.getSelectedFaceIndex(), RETRY_CNT);
        }

        @Override
        public void notifyPictureTaken() {
            // Taking a picture resets the panel exactly as a fresh initialize does, and so does a
            // take mode change.
            notifyInitialize();
        }

        @Override
        public void notifyTakeModeChanged() {
            notifyInitialize();
        }

        @Override
        public void notifyHeadShotShapeVisibleChanged() {
            changeHeadShotShapeVisible();
        }
    };

    public CameraHeadshotShapeLayer(Activity owner, View rootView, CameraModel model) {
        this.owner = owner;
        this.model = model;
        mHeadShotShapeModel = model.getHeadShotShapeModel();

        initData();
        initViews(rootView);

        // The field is set after initViews, which takes the view as a parameter; it is first read
        // from listener callbacks.
        this.rootView = rootView;
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        controller.getEventController().registerModelChangedListener(listener);
    }

    private void initData() {
    }

    private void initViews(View rootView) {
        hairListAdapter = new HeadShotListAdapter(owner, mHeadShotShapeModel.getHairShapeItemsContainer());
        hairListView = ((HListView) rootView.findViewById(R.id.take_bottom_headshot_hair_list));
        hairListView.setAdapter(hairListAdapter);
        hairListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickHair(position);
            }
        });

        faceListAdapter = new HeadShotListAdapter(owner, mHeadShotShapeModel.getFaceShapeItemsContainer());
        faceListView = (HListView) rootView.findViewById(R.id.take_bottom_headshot_face_list);
        faceListView.setAdapter(faceListAdapter);
        faceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickFace(position);
            }
        });

        // Only the short-height layout carries the open/close button; its click is passed to the
        // event controller, which updates the opened state and calls back through
        // notifyHeadShotShapeVisibleChanged.
        if (model.takeUIType == CameraTakeUIType.SHORT_HEIGHT) {
            openCloseButton = rootView.findViewById(R.id.take_bottom_headshot_show_button);
            openCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    controller.getEventController().onClickHeadShapeOpenClose();
                }
            });
        }
    }

    private void initHeadshotShapeLayout() {
        rootView.setVisibility(View.VISIBLE);
        // Height is set again from the take UI type on every reinitialize, so a take mode change
        // also resizes the panel.
        rootView.getLayoutParams().height = model.takeUIType.getHeadShotShapeLayerHeight();
        if (openCloseButton != null) {
            openCloseButton.setSelected(model.isHeadShotShapeOpened());
        }
    }

    private void scrollToCenterInListView(final HListView listView, final int selectedIndex, final int retryCnt) {
        // the list may not be laid out yet; retry a few times
        if (listView.getChildAt(1) == null) {
            if (retryCnt > 0) {
                // The retry is posted to the main looper 100 ms later with one fewer try; once
                // retryCnt reaches 0 the method returns without scrolling.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new RunnableSafely() {
                    @Override
                    public void runSafely() throws Exception {
                        scrollToCenterInListView(listView, selectedIndex, retryCnt - 1);
                    }
                }, 100);
            }
            return;
        }

        // Treats the visible child count as the window and puts the selection in its middle: with
        // 7 children the offset is 3, so index 10 moves item 7 to the left edge, shifted right by
        // half an item; index 2 gives max(-1, 0) = 0 with no shift, so the list starts at its
        // beginning.
        int selectedCenterOffset = (listView.getChildCount() - 1) / 2;
        // The second visible child's width is taken as the width of every item.
        int itemOffset = listView.getChildAt(1).getWidth() / 2;
        int indexToMove = Math.max(selectedIndex - selectedCenterOffset, 0);
        listView.setSelectionFromLeft(indexToMove, indexToMove == 0 ? 0 : itemOffset);
    }

    /**
     * Returns without scrolling until the list has at least two children laid out.
     */
    private void tickPositionIfEdgePosition(int selectedPos, HListView listView) {
        if (listView.getChildAt(1) == null) {
            return;
        }

        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        // scroll when the selected item is at or next to a visible edge
        if (selectedPos <= first + 1) {
            // Keeps one item visible before the selection: with first = 4 and selection 5, item 4
            // is scrolled to the left edge.
            listView.smoothScrollToPositionFromLeft(selectedPos - 1, 0);
        } else if (selectedPos + 1 >= last) {
            int itemWidth = listView.getChildAt(1).getWidth();
            // Integer count of whole items across the screen: with a 1080 px screen and 200 px
            // items this is 5, so selection 12 scrolls item 8 to the left edge and items 8 to 12
            // fill the screen with the selection last.
            int viewSize = ScreenSizeHelper.getScreenWidth() / itemWidth;
            listView.smoothScrollToPositionFromLeft(selectedPos - viewSize + 1, 0);
        }
    }

    private void onItemClickHair(int index) {
        controller.getEventController().onItemClickHairShape(index);
    }

    private void onItemClickFace(int index) {
        controller.getEventController().onItemClickFaceShape(index);
    }

    private void changeHeadShotShapeVisible() {
        final int animHeight = GraphicUtils.dipsToPixels(85.0F);
        // The model's opened flag already holds the new state, so opening slides up and then
        // anchors above the bottom button layout, while closing slides down and anchors to the
        // parent bottom.
        if (model.isHeadShotShapeOpened()) {
            TranslateAnimationUtils.startVerticalOffset(rootView, 0, -animHeight, new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Drops the animation's translation so the view is drawn only where the new
                    // layout rules place it.
                    rootView.clearAnimation();
                    openCloseButton.setSelected(model.isHeadShotShapeOpened());

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    // Passing 0 as the anchor removes that rule, so the bottom alignment gives way
                    // to the ABOVE rule added next.
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.take_bottom_btn_layout);
                    rootView.setLayoutParams(layoutParams);
                }
            });

        } else {
            TranslateAnimationUtils.startVerticalOffset(rootView, 0, animHeight, new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.clearAnimation();
                    openCloseButton.setSelected(model.isHeadShotShapeOpened());

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                    // A negative margin of 15 dip lets the collapsed panel hang partly below the
                    // parent's bottom edge.
                    layoutParams.bottomMargin = -GraphicUtils.dipsToPixels(15.0F);
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rootView.setLayoutParams(layoutParams);
                }
            });
        }
    }
}
