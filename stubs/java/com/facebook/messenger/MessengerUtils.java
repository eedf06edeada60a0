package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Messenger Platform SDK's MessengerUtils (an AAR not served here). It sends
 * content to the Messenger app with a plain share intent, and reads the thread of a Messenger
 * reply from the extras of the intent Messenger opened the app with.
 */
public class MessengerUtils {
    private static final String PACKAGE_NAME = "com.facebook.orca";
    private static final String ORCA_THREAD_CATEGORY_20150314 = "com.facebook.orca.category.PLATFORM_THREAD_20150314";
    private static final String EXTRA_THREAD_TOKEN_KEY = "com.facebook.orca.extra.THREAD_TOKEN";

    /**
     * @return the thread params, or null when the intent did not come from a Messenger thread.
     */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        String threadToken = intent.getStringExtra(EXTRA_THREAD_TOKEN_KEY);
        if (!intent.hasCategory(ORCA_THREAD_CATEGORY_20150314) || threadToken == null) {
            return null;
        }
        return new MessengerThreadParams(threadToken);
    }

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(PACKAGE_NAME);
        intent.setType(params.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
