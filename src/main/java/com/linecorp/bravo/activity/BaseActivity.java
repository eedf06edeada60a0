/*
 * Logs each activity lifecycle step at debug level, and on creation initializes NeloHelper and
 * SelficonImageLoader with the activity so every subclass gets both set up.
 */
package com.linecorp.bravo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.line.NeloHelper;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;

import jp.quatenex.android.commons.lang.LogObject;

public class BaseActivity extends Activity {

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("=== onActivityCreated:" + this);

        // Runs after super.onCreate, so a subclass that calls super.onCreate before its own setup
        // finds both helpers initialized.
        NeloHelper.init(this);
        SelficonImageLoader.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug("=== onActivityResumed:" + this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug("=== onActivityPaused:" + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.debug("=== onActivityDestroyed:" + this);
    }
}
