/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (a sign-in and sharing service that is not
 * rebuilt here). sdkInitialize records the application context; getApplicationId reads the app id from
 * the manifest's meta-data "com.facebook.sdk.ApplicationId", as the SDK does, or gives null without it.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized String getApplicationId() {
        try {
            ApplicationInfo info = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
