/*
 * Hosts the share panel as a fragment whose scrolling and exit are driven by a DoubleScrollLayout.
 * onCreateView inflates the panel, lets StickerShareController fill the icons, registers itself as
 * the layout's listener and fades the background in. The listener methods forward scroll and fling
 * to the inner ScrollView; the exit callbacks fade the background out and then remove the
 * fragment.
 */
package com.linecorp.bravo.activity.merge;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.anim.AlphaAnimationUtils;
import com.linecorp.bravo.widget.DoubleScrollLayout;

public class StickerShareFragment extends Fragment implements DoubleScrollLayout.DoubleScrollListener {

    /**
     * Area code passed with every preset share made by StickerShareController.
     */
    public static final String AREA_CODE_SHARE = "share";

    public static final String FRAGMENT_TAG = "mergeActivityShareFragment";

    // PROCESS- Main-ui controller
    StickerShareController controller = null;

    // PROCESS- UI main-container widget
    private ScrollView scrollView;
    private View innerLayout;
    private DoubleScrollLayout doubleScrollLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The controller is built from this root view before the method returns, so the icon grid
        // already exists when the enter animation starts.
        View rootView = inflater.inflate(R.layout.bravo_mergel_share_layout, container, false);
        // PROCESS1- Initialize controller
        controller = new StickerShareController(getActivity(), rootView);

        // PROCESS2- Initialize UI-widget's values and listener
        scrollView = (ScrollView) rootView.findViewById(R.id.detail_share_scroll_view);
        innerLayout = rootView.findViewById(R.id.detail_share_inner_layout);
        doubleScrollLayout = (DoubleScrollLayout) rootView.findViewById(R.id.double_scroll_layout);
        // Must be set before enter so the layout can reach the scroll and exit callbacks.
        doubleScrollLayout.setDoubleScrollListener(this);

        // PROCESS3- Start enter animations
        doubleScrollLayout.enter(0.5f);
        AlphaAnimationUtils.start(rootView.findViewById(R.id.detail_share_background), View.VISIBLE, true);

        return rootView;
    }

    /**
     * Exit is left to the layout; this fragment is removed only in exitEnd.
     */
    public void onBackPressed() {
        doubleScrollLayout.triggerExit();
    }

    /**
     * Scroll, position and fling requests from the layout go straight to the inner ScrollView.
     */
    @Override
    public void scrollBy(int xy, int unit) {
        scrollView.scrollBy(xy, unit);
    }

    @Override
    public int getScrollY() {
        return scrollView.getScrollY();
    }

    @Override
    public void fling(int gesture) {
        scrollView.fling(gesture);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        // getView is non-null here only while the view from onCreateView still exists.
        AlphaAnimationUtils.start(getView().findViewById(R.id.detail_share_background), View.INVISIBLE, true);
    }

    @Override
    public void exitEnd() {
        finishThisFragment();
    }

    private void finishThisFragment() {
        // commitAllowingStateLoss lets the removal happen even after the activity has saved its
        // state; the removal can then be absent from a restored state.
        getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
