package com.nhncorp.nstatlog;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and app facts that every ace request carries: the device id, the stats app name, the
 * screen resolution, the network operator, the app's version name, the OS version and the model.
 */
public class ClientInfo {

    private final String deviceId;
    private final String appName;
    private final String resolution;
    private final String networkOperatorName;
    private final String appVersion;

    public ClientInfo(Context context, String appName) {
        this.appName = appName;
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.resolution = metrics.widthPixels + "x" + metrics.heightPixels;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.networkOperatorName = telephony != null ? telephony.getNetworkOperatorName() : null;

        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // The version stays null, and the user agent says so.
        }
        this.appVersion = version;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppName() {
        return appName;
    }

    public String getResolution() {
        return resolution;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
}
