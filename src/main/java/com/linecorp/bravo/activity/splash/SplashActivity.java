package com.linecorp.bravo.activity.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.bravo.activity.camera.CameraActivity;
import com.linecorp.bravo.activity.main.MainActivity;
import com.linecorp.bravo.core.controller.JsonResourceParser;
import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerListContainer;
import com.linecorp.bravo.infra.line.LANHelper;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerDao450;
import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.storage.preference.BuiltinStickerPreference;
import com.linecorp.lineselfie.android.R;

/**
 * The launcher. Puts the built-in sticker sets into the database the first time, sends the
 * app-start stat and shows the notices once, then opens the camera screen while no photo has been
 * saved yet and the main screen after.
 */
public class SplashActivity extends BaseActivity {

    public static void startActivity(LaunchParam launchParam, Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("paramLaunchParam", launchParam);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfie_splash_layout);

        insertBuiltinStickersIfNeeded();
        NStatHelper.sendAppStartEventBravoApp();
        LANHelper.showNoticesOnlyOnce();

        LaunchParam launchParam = getIntent().getParcelableExtra("paramLaunchParam");
        if (BasicPreference.instance().getEntireDefaultImageSaved()) {
            MainActivity.startActivity(launchParam, this);
        } else {
            CameraActivity.startActivityFromInitial(launchParam, this);
        }
        finish();
    }

    /**
     * Element i of R.raw.bundle_stickers holds the stickers of tab i. Once they are all inserted
     * the check is not made again; after a failure it is made at the next start.
     */
    private void insertBuiltinStickersIfNeeded() {
        if (!BuiltinStickerPreference.instance().getNeedToCheck()) {
            return;
        }
        JsonResourceParser<StickerListContainer[]> parser = new JsonResourceParser<StickerListContainer[]>(StickerListContainer[].class);
        parser.runWithRawResourceId(this, R.raw.bundle_stickers);
        StickerListContainer[] tabs = parser.getJsonListContainer();
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            for (int tabIndex = 0; tabIndex < tabs.length; tabIndex++) {
                for (StickerCoreData sticker : tabs[tabIndex].stickerList) {
                    dao.insert(tabIndex, sticker);
                }
            }
            BuiltinStickerPreference.instance().setNeedToCheck(false);
        } catch (SQLiteCheckedException e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
