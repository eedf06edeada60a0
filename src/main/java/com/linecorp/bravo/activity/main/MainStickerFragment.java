/*
 * Abstract base for the sticker list pages of the main pager, wired through AndroidAnnotations.
 * The annotations fill the fragment arguments, the injected views and the instance-state fields.
 * onActivityCreated takes the model and controller from MainActivity, lets the subclass set up its
 * list and load stickers, then attaches the scroll listeners. While resumed, the fragment
 * registers itself in MainModel under its page position and removes itself on pause. Scroll
 * tracking follows the settings page rule, and when scrolling stops on the visible page it tells
 * the activity whether a top button should show.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.widget.ProgressWheel;
import com.linecorp.bravo.widget.QuickReturnListView;

import jp.quatenex.android.commons.lang.LogObject;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.main_sticker_fragment)
public abstract class MainStickerFragment extends Fragment implements MainView.MainUIListener {

    protected static final LogObject LOG = new LogObject("ycon");
    /**
     * needToShowTopButton returns true only when the first visible row is past this value, so row
     * 4 or later.
     */
    private static final int STICKER_LIST_TOP_BUTTON_SHOW_POSITION = 3;

    @FragmentArg("argumentMainPagerFragmentPosition")
    int pagePosition;

    @FragmentArg("argumentMainPagerFragmentType")
    MainModel.MainPageType pageType;

    @InstanceState
    int lastScrollY;

    /**
     * This is a one-shot override of the list's first visible position, and -1 means none.
     * needToShowTopButton consumes it and resets it to -1.
     */
    @InstanceState
    int tempFirstVisiblePosition = -1;

    /**
     * Reset to true on every resume.
     */
    protected boolean isClickEnabled = true;

    private float touchSlop;

    @ViewById(R.id.proto_main_fragment_list)
    QuickReturnListView listView;

    @ViewById(R.id.main_sticker_fragment_progress)
    ProgressWheel progressWheel;

    protected MainModel mainModel;
    protected MainController mainController;
    protected MainStickerAdapter stickerAdapter;
    private MainStickerFragmentListener mainStickerFragmentListener;
    private View tabLayout;

    public static Fragment createInstance(MainModel.MainPageType type) {
        return new MainStickerListFragment_();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewConfiguration vc = ViewConfiguration.get(getActivity());
        touchSlop = vc.getScaledTouchSlop();

        // Only the touch slop is read here. Returning null leaves inflation of the layout named in
        // @EFragment to the generated subclass, and the @ViewById fields are bound there.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initData runs first so that mainModel, mainController and the listener are set before
        // the subclass hooks run.
        initData(savedInstanceState);
        initListView();

        // The tab layout must be set before onResume and the scroll listener use it.
        tabLayout = MainActivity.MVCGetter.get(getActivity()).getView().mainTabLayout;

        loadStickerModelList();

        setListViewListenersForQuickReturnUI();
    }

    private void setListViewListenersForQuickReturnUI() {
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The scroll offset is computed once after the first layout, then the listener
                // removes itself. The branch exists because the method name changed at API 16.
                listView.computeScrollY();
                if (Build.VERSION.SDK_INT < 16) {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                Activity activity = getActivity();
                // This skips the event when the fragment is detached, the pager is missing or
                // there is no view.
                if (activity == null || activity.findViewById(R.id.proto_main_viewpager) == null || view == null) {
                    return;
                }
                QuickReturnListView listView = (QuickReturnListView) view;

                // Only the page shown in the pager tracks scrolling, and only once its scroll
                // offset has been computed.
                if (((ViewPager) activity.findViewById(R.id.proto_main_viewpager)).getCurrentItem() == pagePosition
                        && listView.scrollYIsComputed()) {
                    int currentScrollY = listView.getComputedScrollY();
                    boolean scrollDown = currentScrollY - lastScrollY > 0;

                    // touch slop 이상 움직였을 때만 처리하고, 아래로 스크롤할 때는 탭 높이를 넘은 뒤에만 위치를 갱신한다.
                    if (Math.abs(currentScrollY - lastScrollY) >= touchSlop) {
                        // As on the settings page: with slop 8 and tab height 48, a move down from
                        // 10 to 30 is ignored, while a move up of 8 or more is always recorded.
                        if (!scrollDown || (currentScrollY >= tabLayout.getHeight())) {
                            lastScrollY = currentScrollY;
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // settings 페이지에서는 처리하지 않음.
                if (pageType == MainModel.MainPageType.SETTINGS) {
                    return;
                }

                if (((ViewPager) getActivity().findViewById(R.id.proto_main_viewpager)).getCurrentItem() != pagePosition) {
                    return;
                }

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Only an idle state on the visible page reports to the activity, passing
                    // whether the top button should show.
                    mainStickerFragmentListener.onScrollDone(needToShowTopButton());
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        listView.clearAnimation();
        // The tab bar is made visible again whenever the page resumes.
        tabLayout.setVisibility(View.VISIBLE);

        // A pending scroll-to-top request is carried out once and then cleared.
        if (mainModel.scrollToTop == true) {
            smoothScrollToTop(null);
            mainModel.scrollToTop = false;
        }
        isClickEnabled = true;

        // This makes the page reachable through MainModel while resumed. onPause clears the entry
        // before calling super.
        mainModel.setFragment(pagePosition, this);
    }

    @Override
    public void onPause() {
        mainModel.setFragment(pagePosition, null);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The first visible row is saved under its own key, alongside the annotated fields.
        outState.putInt("mainPagerFragmentFirstVisiblePosition", listView.getFirstVisiblePosition());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean needToShowTopButton() {
        int firstVisiblePosition = listView.getFirstVisiblePosition();

        // Example: with tempFirstVisiblePosition 5, this returns true (5 > 3) and resets it to -1,
        // so the next call reads the list's real position.
        if (tempFirstVisiblePosition >= 0) {
            firstVisiblePosition = tempFirstVisiblePosition;
            tempFirstVisiblePosition = -1;
        }

        return firstVisiblePosition > STICKER_LIST_TOP_BUTTON_SHOW_POSITION;
    }

    @Override
    public void smoothScrollToTop(View topButton) {

        // Jumping to row 10 first caps the smooth scroll at ten rows. The smooth scroll is posted
        // so it runs after the selection has been laid out, and it lasts 300 ms.
        if (listView.getFirstVisiblePosition() > 10) {
            listView.setSelection(10);
            listView.post(new Runnable() {

                @Override
                public void run() {
                    listView.smoothScrollToPositionFromTop(0, 0, 300);
                }
            });
        } else {
            listView.smoothScrollToPositionFromTop(0, 0, 300);
        }

    }

    @Override
    public void updateList() {
        if (stickerAdapter != null) {
            stickerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataSetChanged() {
        // stickerAdapter must be set by this point.
        stickerAdapter.notifyDataSetChanged();
    }

    protected void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // If the key is absent, getInt returns 0.
            lastScrollY = savedInstanceState.getInt("mainPagerFragmentLastScrollY");
        }

        mainStickerFragmentListener = (MainActivity) getActivity();
        mainModel = MainActivity.MVCGetter.get(getActivity()).getModel();
        mainController = MainActivity.MVCGetter.get(getActivity()).getController();
    }

    protected abstract void loadStickerModelList();

    protected abstract void initListView();

    /**
     * Implemented by the host activity, which initData casts to MainActivity.
     */
    public interface MainStickerFragmentListener {

        void onScrollDone(boolean needToShowTopButton);
    }
}
