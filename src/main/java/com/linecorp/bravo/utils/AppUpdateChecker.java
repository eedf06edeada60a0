package com.linecorp.bravo.utils;

import android.app.Activity;

import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.utils.device.DeviceUtils;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;

/**
 * Decides from the notice service's app info whether the store has a newer version of the app.
 * Versions are dotted numbers such as "1.2.10", compared part by part (a missing part counts as
 * 0); a "-BETA"-style suffix is ignored. A version of any other form never asks for an update.
 */
public class AppUpdateChecker {

    /**
     * True when the store's version is newer than the running app's version name.
     */
    public static boolean checkUpdateNecessary(Activity activity, AppInfoData appInfo) {
        return compareVersions(appInfo.version, DeviceUtils.getAppVersionName(activity, null)) > 0;
    }

    /**
     * True when the user has already looked at this version (or a later one) through the settings
     * page's version row, which stores it in BasicPreference.
     */
    public static boolean isUserCheckNewVersion(String version) {
        return compareVersions(version, BasicPreference.instance().getLatestVersion()) <= 0;
    }

    /**
     * Negative, zero or positive as left is older than, the same as or newer than right; zero when
     * either is malformed.
     */
    static int compareVersions(String left, String right) {
        int[] leftParts = parseVersion(left);
        int[] rightParts = parseVersion(right);
        if (leftParts == null || rightParts == null) {
            return 0;
        }
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int leftPart = i < leftParts.length ? leftParts[i] : 0;
            int rightPart = i < rightParts.length ? rightParts[i] : 0;
            if (leftPart != rightPart) {
                return leftPart < rightPart ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parseVersion(String version) {
        if (version == null || !version.matches("\\d{1,9}(\\.\\d{1,9})*(-.*)?")) {
            return null;
        }
        String[] parts = version.split("-")[0].split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
