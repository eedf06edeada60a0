/*
 * Runs the settings page of the main pager. It inflates the settings layout and passes the root
 * view to a MainSettingsController, which fetches notices on every resume. It also tracks the
 * scroll view's vertical offset, keeping it through saved instance state. The page's position and
 * type come from fragment arguments, and the activity's tab layout height decides when scrolling
 * down updates the tracked offset. The MainUIListener callbacks do nothing here, except that
 * needToShowTopButton reports false.
 */
package com.linecorp.bravo.activity.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.linecorp.lineselfie.android.R;

public class MainSettingsFragment extends Fragment implements MainView.MainUIListener {

    private MainSettingsController controller;
    private MainStickerFragment.MainStickerFragmentListener mainStickerFragmentListener;
    private int pagePosition;
    private MainModel.MainPageType pageType;
    private float touchSlop;
    /**
     * -1 means no offset recorded yet. The first scroll event takes the current offset as its
     * starting point.
     */
    private int lastScrollY = -1;

    private View tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.main_settings_layout, container, false);

        controller = new MainSettingsController(getActivity(), rootView);

        // The fragment must be created with an arguments Bundle holding both keys, because
        // getArguments() is read without a null check.
        pagePosition = getArguments().getInt("argumentMainPagerFragmentPosition");
        pageType = (MainModel.MainPageType) getArguments().getSerializable("argumentMainPagerFragmentType");

        ViewConfiguration vc = ViewConfiguration.get(getActivity());
        touchSlop = vc.getScaledTouchSlop();

        if (savedInstanceState != null) {
            // If the key is absent, the value falls back to -1, so the next scroll event re-seeds
            // the offset.
            lastScrollY = savedInstanceState.getInt("mainPagerFragmentLastScrollY", -1);
        }

        // This is looked up in the activity's view tree, so that layout must already contain the
        // tab view when this view is created.
        tabLayout = getActivity().findViewById(R.id.proto_main_tab_layout);
        // The host must be a MainActivity, or this cast throws.
        mainStickerFragmentListener = (MainActivity) getActivity();

        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.main_settings_scroll_view);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {

                int currentScrollY = scrollView.getScrollY();

                // Seeding on the first event makes the first delta zero, so that event never
                // updates the offset.
                if (lastScrollY < 0) {
                    lastScrollY = currentScrollY;
                }

                boolean scrollDown = false;
                if (currentScrollY > lastScrollY) {
                    scrollDown = true;
                }

                // touch slop 이상 움직였을 때만 처리하고, 아래로 스크롤할 때는 탭 높이를 넘은 뒤에만 위치를 갱신한다.
                if (Math.abs(lastScrollY - currentScrollY) >= touchSlop) {
                    // Scrolling up always records the new offset, while scrolling down records it
                    // only once past the tab height. With slop 8 and tab height 48, going from 10
                    // to 30 is ignored, but going from 10 to 50 is recorded.
                    if (!scrollDown || (currentScrollY >= tabLayout.getHeight())) {
                        lastScrollY = currentScrollY;
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clicks are unlocked again before the notice is requested on each resume.
        controller.isLockClick = false;
        controller.getNotice();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mainPagerFragmentLastScrollY", lastScrollY);
    }

    @Override
    public boolean needToShowTopButton() {
        // The settings page never offers a top button, so smoothScrollToTop below has nothing to
        // do.
        return false;
    }

    @Override
    public void smoothScrollToTop(View topButton) {

    }

    @Override
    public void changeStickerSetBackground() {

    }

    @Override
    public void updateList() {
        // settings에서는 일단 수행 작업이 없음.
    }

    @Override
    public void onDataSetChanged() {

    }
}
