/*
 * Wires a MainStickerListFragment to its arguments, saved state and views. onCreate reads the page
 * position and type that MainPagerAdapter put in the arguments and restores the scroll fields.
 * onCreateView inflates main_sticker_fragment unless the superclass returns a view, and
 * onViewCreated has the list view, progress wheel and shoot button looked up in it. The view
 * fields are cleared again in onDestroyView, so they hold views only between these two calls.
 */
package com.linecorp.bravo.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.bravo.widget.ProgressWheel;
import com.linecorp.bravo.widget.QuickReturnListView;
import com.linecorp.lineselfie.android.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainStickerListFragment_ extends MainStickerListFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped for this fragment's own during init_, so the
        // registration inside it goes to this fragment's notifier; the previous one is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when there is no content view
        // to search.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.main_sticker_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references so a detached fragment holds no destroyed views until its
        // next onCreateView.
        contentView_ = null;
        listView = null;
        progressWheel = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // These keys must match the ones restoreSavedInstanceState_ reads.
        bundle_.putInt("lastScrollY", lastScrollY);
        bundle_.putInt("tempFirstVisiblePosition", tempFirstVisiblePosition);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on a first creation, which keeps the fields' defaults.
        if (savedInstanceState == null) {
            return;
        }
        lastScrollY = savedInstanceState.getInt("lastScrollY");
        tempFirstVisiblePosition = savedInstanceState.getInt("tempFirstVisiblePosition");
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = (QuickReturnListView) hasViews.findViewById(R.id.proto_main_fragment_list);
        progressWheel = (ProgressWheel) hasViews.findViewById(R.id.main_sticker_fragment_progress);
        View view = hasViews.findViewById(R.id.main_shoot_button);
        // The shoot button is wired only when the layout has it.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainStickerListFragment_.this.onClickShoot();
                }
            });
        }
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing bundle or key leaves the field at its default.
        if (args_ != null) {
            if (args_.containsKey(MainModel.MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_POSITION)) {
                pagePosition = args_.getInt(MainModel.MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_POSITION);
            }
            if (args_.containsKey(MainModel.MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_TYPE)) {
                pageType = (MainModel.MainPageType) args_.getSerializable(MainModel.MainConst.ARGUMENT_MAIN_PAGER_FRAGMENT_TYPE);
            }
        }
    }
}
