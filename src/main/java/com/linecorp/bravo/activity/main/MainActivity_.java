package com.linecorp.bravo.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.linecorp.bravo.BravoConst;
import com.linecorp.lineselfie.android.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainActivity_ extends MainActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * The beans are made while this activity's notifier is current, so MainView_ is told of the
     * content view; they register before this activity, so their views are injected before the
     * @AfterViews methods run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.main_layout);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        mainController = MainController_.getInstance_(this);
        mainView = MainView_.getInstance_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * HasViews asks for the platform's lookup without its generic return type.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initUI();
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null && extras_.containsKey(BravoConst.PARAM_MAIN_HISTORY_ANIMATION)) {
            historyItemScaleAnimation = extras_.getBoolean(BravoConst.PARAM_MAIN_HISTORY_ANIMATION);
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }
}
