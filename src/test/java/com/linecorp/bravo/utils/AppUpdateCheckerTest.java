/*
 * Checks how AppUpdateChecker compares dotted version strings: whether a store version needs an
 * update, and whether a version counts as already seen by the user.
 */
package com.linecorp.bravo.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.linecorp.bravo.storage.preference.BasicPreference;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own version is the manifest's version name, 1.0.0.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {

    @Test
    public void onlyANewerWellFormedStoreVersionNeedsAnUpdate() {
        // Against 1.0.0, 1.0 counts as equal and 1.10-BETA as newer, because its second part 10
        // exceeds 0 and the suffix does not block it; 2.x, the empty string and null all give
        // false.
        assertFalse(updateNecessary("0.9.12"));
        assertFalse(updateNecessary("1.0.0"));
        assertFalse(updateNecessary("1.0"));
        assertTrue(updateNecessary("1.0.1"));
        assertTrue(updateNecessary("1.10-BETA"));
        assertFalse(updateNecessary("2.x"));
        assertFalse(updateNecessary(""));
        assertFalse(updateNecessary(null));
    }

    @Test
    public void aVersionCountsAsSeenUpToTheLatestOneTheUserLookedAt() {
        // With 1.2.0 stored, 1.2 counts as seen just like 1.1.9, and only the newer 1.2.1 does
        // not.
        BasicPreference.instance().setLatestVersion("1.2.0");
        try {
            assertTrue(AppUpdateChecker.isUserCheckNewVersion("1.1.9"));
            assertTrue(AppUpdateChecker.isUserCheckNewVersion("1.2"));
            assertFalse(AppUpdateChecker.isUserCheckNewVersion("1.2.1"));
        } finally {
            // The stored version is put back even when an assertion fails.
            BasicPreference.instance().setLatestVersion("0.0.0");
        }
    }

    private static boolean updateNecessary(String storeVersion) {
        AppInfoData appInfo = new AppInfoData();
        appInfo.version = storeVersion;
        // A created but not set-up Activity serves as the context, and only the version field of
        // the app info is filled.
        return AppUpdateChecker.checkUpdateNecessary(Robolectric.buildActivity(Activity.class).get(), appInfo);
    }
}
