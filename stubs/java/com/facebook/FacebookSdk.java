/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (a sign-in and sharing service that is not
 * rebuilt here). sdkInitialize only records that the SDK was set up with the application context.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
