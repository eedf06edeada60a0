package com.linecorp.bravo.utils.device;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.quatenex.common.android.image.PlatformUtils;

/**
 * Facts about the device and this installed app.
 */
public class DeviceUtils {

    private static Context context;

    public static void setContext(Context context) {
        DeviceUtils.context = context;
    }

    public static int getCpuCoresCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getAppVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The app's version name, or defaultValue when it cannot be read.
     */
    public static String getAppVersionName(Context context, String defaultValue) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * Free space, in MB, of the storage the app writes its files to.
     */
    public static float getAvailableStorage() {
        return PlatformUtils.getFilesDirIntelligently().getUsableSpace() / (1024f * 1024f);
    }
}
