/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (a sign-in and sharing service that is not
 * rebuilt here). sdkInitialize only records that the SDK was set up with the application context;
 * getApplicationId reads the app id from the manifest's com.facebook.sdk.ApplicationId meta-data.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static String getApplicationId() {
        try {
            return applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
