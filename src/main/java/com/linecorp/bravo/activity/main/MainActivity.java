/*
 * Main screen activity that wires a model, view and controller together. The view and controller
 * are injected beans, and the model is built in onCreate from the saved state. Lifecycle calls,
 * back presses and events go to the view and controller. From onCreate to onDestroy it listens on
 * EventBus for database and storage events. Only while resumed it also takes local
 * sticker-creation broadcasts, keeping the latest one per sticker set and handing them to the
 * controller in one batch after 500 ms. MVCGetter lets code holding only an Activity reach the
 * three parts.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.linecorp.bravo.BravoConst;
import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.sticker.StickerCreateService;
import com.linecorp.bravo.infra.EventBusType;
import com.linecorp.bravo.infra.attribute.MVCAccessible;
import com.linecorp.bravo.utils.CustomSnackBarHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.main_layout)
public class MainActivity extends BaseActivity implements MainStickerFragment.MainStickerFragmentListener {

    @Bean
    MainController mainController;

    @Bean
    MainView mainView;

    /**
     * Injected from the launch intent; onResume resets it after the first use, so the scale
     * animation plays on one resume only.
     */
    @Extra("paramMainHistoryAnimation")
    boolean historyItemScaleAnimation;

    /**
     * Built by hand in initData rather than injected, because it needs the saved instance state.
     */
    MainModel mainModel;

    /**
     * Set by the database-updated event and used once by the next onResume, which then clears it.
     */
    private boolean updateDb = false;

    // scheme種別、言語、キャンペーンの種別を取得してMainActivity生成
    public static void startActivity(final LaunchParam launchParam, final Context context) {
        final Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramLaunchParam", launchParam == null ? LaunchParam
                .buildFromYcon() : launchParam);
        context.startActivity(intent);
    }

    /**
     * Unlike the two-argument overload, this one passes launchParam through even when it is null,
     * and adds the page to open.
     */
    public static void startActivity(final LaunchParam launchParam, final Context context,
            final MainModel.MainPageType type) {
        Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("paramLaunchParam", launchParam);

        intent.putExtra("paramMainPageType", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // initData uses the injected view and controller, so it runs after super.onCreate; the
        // window flags are added before either call.
        setWindowFlags();
        super.onCreate(savedInstanceState);

        initData(savedInstanceState);
    }

    @AfterViews
    void initUI() {
        mainView.initUI();
    }

    @AfterViews
    void init() {
        mainController.requestLanNotice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The one-shot flags and the requested page type go to the view first and are cleared
        // afterwards, so they affect this resume only.
        mainView.onResume(updateDb, historyItemScaleAnimation);
        mainController.onResume();
        mainModel.pageType = null;
        historyItemScaleAnimation = false;
        updateDb = false;

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcastActionStickerCreate");
        intentFilter.addAction("broadcastActionStickerCreated");
        // Registered here and unregistered in onPause, so broadcasts sent while the screen is
        // paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BravoConst.REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // Only a successful return from the camera asks the list to scroll to the top.
            mainModel.scrollToTop = true;
        }
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mainModel.saveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        mainController.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Balances the register call in initData; without it the bus would keep this destroyed
        // activity alive and keep calling it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance to consume back; only when it returns false does
        // the activity take the default action.
        if (!mainController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Plain string events from EventBus; any string not matched below is ignored.
     */
    public void onEventMainThread(final String s) {
        if (s.equals(EventBusType.EVENT_DATABASE_UPDATED)) {
            updateDb = true;
        } else if (s.equals(EventBusType.EVENT_DATABASE_DELETED_FROM_DETAIL)) {
            CustomSnackBarHelper.show(MainActivity.this, R.string.gallery_complete_delete_photo);
        } else if (s.equals("event-db-loaded")) {
            mainView.getCurrentFragmentAsListener().updateList();
        }
    }

    public void onEventMainThread(final EventBusType.NotEnoughStorageEvent event) {
        CustomSnackBarHelper.showError(this, R.string.alert_unable_take_sticker_lack);
    }

    public void onClickSelectCheckButton(final View v) {
        // The select-check button acts as back, but goes only to the controller, so it never falls
        // through to the default back action.
        mainController.onBackPressed();
    }

    // top button scroll
    @Override
    public void onScrollDone(final boolean isVisible) {
        mainView.setTopButtonVisibility(isVisible);
    }

    private void setWindowFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void initData(final Bundle savedInstanceState) {
        mainModel = new MainModel(this, savedInstanceState);

        mainView.initData();
        mainController.initData();

        EventBus.getDefault().register(this);
    }

    /** Handles the latest sticker broadcast of each sticker set, collected over a short delay. */
    private Handler broadcastReceiverHandler = new Handler() {
        // Sends each stored intent to the controller, then empties the map, so the next broadcast
        // schedules a new message. Only the two registered actions reach the map, so the
        // Assert.fail branch, which throws, is not reached by them.
        @Override
        public void handleMessage(final Message msg) {
            for (final Intent intent : map.values()) {
                final String stickerId = StickerCreateService.parseIntent(intent);
                switch (intent.getAction()) {
                    case "broadcastActionStickerCreate":
                        mainController.notifyStickerCreate(stickerId);
                        break;
                    case "broadcastActionStickerCreated":
                        mainController.notifyStickerCreated(stickerId);
                        break;
                    default:
                        Assert.fail(intent.getAction());
                }
            }
            map.clear();
        }
    };

    /**
     * Keyed by sticker set id and shared by the receiver and the handler; a later broadcast for
     * the same set replaces the earlier one before the batch runs.
     */
    private Map<String, Intent> map = new HashMap<String, Intent>();

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String stickerId = StickerCreateService.parseIntent(intent);
            // The set id is the part before the first underscore: an id of "12_3" is filed under
            // "12", and an id with no underscore is used whole.
            final String stickerSetId = stickerId.split("_")[0];
            map.put(stickerSetId, intent);
            MainActivity.LOG.debug(String.format("%s.onReceive(): %s", MainActivity.class
                    .getSimpleName(), stickerId));
            // Only one message is pending at a time. For example, broadcasts for "12_1", "12_2"
            // and "15_1" within 500 ms give a single handleMessage call with two intents, the
            // "12_2" one and the "15_1" one.
            if (!broadcastReceiverHandler.hasMessages(0)) {
                MainActivity.LOG.debug(String.format("%s.onReceive() to handler: %s",
                        MainActivity.class.getSimpleName(),
                        stickerId));
                broadcastReceiverHandler.sendEmptyMessageDelayed(0, 500);
            }
        }
    };

    /**
     * Reads the package-private fields by casting the owner, so any getter throws
     * ClassCastException when the owner is not a MainActivity.
     */
    public static class MVCGetter implements
            MVCAccessible<MainModel, MainView, MainController> {
        private final Activity owner;

        private MVCGetter(final Activity owner) {
            this.owner = owner;
        }

        public static MVCGetter get(final Activity owner) {
            return new MVCGetter(owner);
        }

        @Override
        public MainModel getModel() {
            return ((MainActivity) owner).mainModel;
        }

        @Override
        public MainView getView() {
            return ((MainActivity) owner).mainView;
        }

        @Override
        public MainController getController() {
            return ((MainActivity) owner).mainController;
        }
    }

}
