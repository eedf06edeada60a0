/*
 * Takes part in the Messenger SDK reply flow. When Messenger starts it with an ACTION_PICK intent,
 * it keeps the thread params in a static field and opens the splash or main screen. Later,
 * startActivityToFinishAndSend brings it back with a content URI, and sendAndFinish returns that
 * URI and the thread token as the result, then closes. Two flags make it close when the user comes
 * back to it without sending: processScheme sets isLastNeedToKeep, the next onResume turns that
 * into isNeedToClose, and the resume after that finishes the activity.
 */
package com.linecorp.bravo.activity.fb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.bravo.activity.main.MainActivity;
import com.linecorp.bravo.activity.main.MainModel;
import com.linecorp.bravo.activity.splash.SplashActivity;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.storage.preference.BasicPreference;

import jp.quatenex.android.commons.lang.LogObject;

public class FacebookCallbackActivity extends BaseActivity {

    public static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    public static final String EXTRA_THREAD_TOKEN_KEY = "com.facebook.orca.extra.THREAD_TOKEN";
    public static final String EXTRA_PARTICIPANTS = "com.facebook.orca.extra.PARTICIPANTS";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    public static final String EXTRA_IS_COMPOSE = "com.facebook.orca.extra.IS_COMPOSE";
    public static final String EXTRA_REPLY_TOKEN_KEY = "com.facebook.orca.extra.REPLY_TOKEN";
    public static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";
    public static final String EXTRA_EXTERNAL_URI = "com.facebook.orca.extra.EXTERNAL_URI";
    public static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    public static final int PROTOCOL_VERSION_20150314 = 20150314;
    public static final String ORCA_THREAD_CATEGORY_20150314 = "com.facebook.orca.category.PLATFORM_THREAD_20150314";

    static final LogObject LOG = new LogObject("ycon");

    private static final String MIME_TYPE_PNG = "image/png";
    private static final String MIME_TYPE_GIF = "image/gif";

    /**
     * Static so the params outlive this instance; the pick path writes them and sendAndFinish
     * reads them, even when it runs in a new instance.
     */
    private static MessengerThreadParams mThreadParams;

    private boolean isLastNeedToKeep = false;
    private boolean isNeedToClose = false;

    /**
     * CLEAR_TOP with SINGLE_TOP delivers the intent to an instance already in the task through
     * onNewIntent. Without one, a new instance starts and its onCreate sees paramNeedFinish.
     */
    public static void startActivityToFinishAndSend(final Activity activity, final Uri contentUri) {
        Intent i = new Intent(activity, FacebookCallbackActivity.class);
        i.putExtra("paramNeedFinish", true);
        i.putExtra("paramFbMessengerContentUri", contentUri);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // The send path; any other start is treated as the pick that Messenger sends.
        if (i != null && i.getBooleanExtra("paramNeedFinish", false)) {
            sendAndFinish(i);
        } else {
            // After recreation, a saved true value skips the pick handling, so the main screen is
            // not launched a second time.
            if (savedInstanceState != null) {
                isNeedToClose = savedInstanceState.getBoolean("paramIsNeedToClose");
            }
            if (!isNeedToClose)
                processScheme(getIntent());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after processScheme only arms isNeedToClose; a later resume, such as
        // returning here without sending, finishes the activity.
        if (isNeedToClose) {
            finish();
        } else if (isLastNeedToKeep) {
            isNeedToClose = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent is treated as a send request.
        sendAndFinish(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores isLastNeedToKeep under the close key, so a recreated instance that had already
        // launched the main screen finishes on its first resume.
        outState.putBoolean("paramIsNeedToClose", isLastNeedToKeep);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void processScheme(final Intent intent) {
        final String action = intent.getAction();
        // Only ACTION_PICK is handled here; with any other action the activity stays open and does
        // nothing.
        if (Intent.ACTION_PICK.equals(action)) {
            mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            // Null params mean the intent carried no Messenger thread data, so there is nothing to
            // reply to.
            if (mThreadParams == null) {
                finish();
            } else {
                isLastNeedToKeep = true;
                NStatHelper.sendAppStartEventMessengerApp();
                // The splash screen opens while the default images are not yet marked as saved;
                // otherwise the main screen opens directly on the bundle page.
                if (!BasicPreference.instance().getEntireDefaultImageSaved()) {
                    SplashActivity.startActivity(LaunchParam.buildFromMessenger(), this);
                } else {
                    MainActivity.startActivity(
                            LaunchParam.buildFromMessenger(), this, MainModel.MainPageType.BUNDLE);
                }
            }
        }
    }

    private void sendAndFinish(final Intent intent) {
        if (mThreadParams == null) {
            // A recreated process lost the static params; Messenger's pick intent, which started
            // this instance, still holds them.
            mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(getIntent());
        }
        Uri contentUri = intent.getParcelableExtra("paramFbMessengerContentUri");
        Intent data = new Intent();
        data.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION_20150314);
        // With no params available, the token is sent as null.
        data.putExtra(EXTRA_THREAD_TOKEN_KEY, mThreadParams != null ? mThreadParams.threadToken : null);
        // The merge screen always sends a GIF. The read-only URI grant lets Messenger open the content.
        data.setDataAndType(contentUri, MIME_TYPE_GIF);
        data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        data.putExtra(EXTRA_APP_ID, FacebookSdk.getApplicationId());

        // Returns the reply to whoever started this activity for a result, the pick caller, and
        // closes.
        setResult(RESULT_OK, data);
        finish();
    }
}
