/*
 * Tests of the settings page, the main screen's last pager page, with notice service answers read
 * from a JSON file whose path goes in the notice.document system property. openSettingsPage writes
 * the file when given text, launches the main screen and moves the pager to page 2. With null
 * nothing is written, and those tests expect no app info. The tests cover the version row's mark
 * and dialog, terms and privacy links, licences, the debug row and press handling. reset undoes
 * the property, debug flag, stored latest version and saved-photo flag after each test.
 */
package com.linecorp.bravo.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.linecorp.bravo.StartApp;
import com.linecorp.bravo.activity.setting.SettingsOpenSourceLicenseActivity;
import com.linecorp.bravo.activity.test.TestDebugActivity;
import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.storage.preference.DebugModePreference;
import com.linecorp.lineselfie.android.R;

import java.io.File;
import java.nio.file.Files;

import jp.quatenex.android.commons.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings page as the main screen holds it, with the notice service's answers from a
 * document written here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew by openSettingsPage in each test, and every row lookup goes through it.
     */
    private ActivityController<? extends MainActivity> main;

    @After
    public void reset() throws InterruptedException {
        System.clearProperty("notice.document");
        AppConfig.setDebug(false);
        // Resetting the stored latest version leaves each test's own notice answer to decide the
        // new-version mark.
        BasicPreference.instance().setLatestVersion("0.0.0");
        StartApp.photoSaved(false);
    }

    @Test
    public void aNewerVersionIsMarkedAndTheVersionRowOffersTheStore() throws Exception {
        // The app's version name is 1.0.0, as another test asserts, so 9.0.0 counts as newer and
        // shows the mark.
        openSettingsPage("{\"appInfo\": {\"version\": \"9.0.0\", \"marketAppLink\": \"market://details?id=selfie\"}}");
        View newMark = main.get().findViewById(R.id.main_settings_new_version);
        assertEquals(View.VISIBLE, newMark.getVisibility());

        // Tapping the version row must hide the mark and open a dialog naming the new version. Its
        // positive button starts ACTION_VIEW on the store link from the answer.
        Dialog dialog = tapVersionRow();
        assertEquals(View.GONE, newMark.getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("9.0.0"));
        dialog.findViewById(R.id.button_positive).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=selfie", store.getDataString());
    }

    @Test
    public void theVersionRowSaysTheSameVersionIsTheLatest() throws Exception {
        // Equal versions show no mark, and the dialog text is alert_is_latest_version formatted
        // with 1.0.0.
        openSettingsPage("{\"appInfo\": {\"version\": \"1.0.0\", \"marketAppLink\": \"market://details?id=selfie\"}}");
        assertEquals(View.GONE, main.get().findViewById(R.id.main_settings_new_version).getVisibility());

        String message = ((TextView) tapVersionRow().findViewById(R.id.content)).getText().toString();
        assertEquals(app.getString(R.string.alert_is_latest_version, "1.0.0"), message);
    }

    @Test
    public void theVersionRowTellsOfANetworkErrorWithoutAppInfo() throws Exception {
        // With no notice answer, the version row must report the default network error.
        openSettingsPage(null);

        String message = ((TextView) tapVersionRow().findViewById(R.id.content)).getText().toString();
        assertEquals(app.getString(R.string.alert_error_network_default), message);
    }

    @Test
    public void theVersionTextIsTheAppVersionNameAndTheDebugRowIsHiddenInARelease() throws Exception {
        openSettingsPage(null);

        assertEquals("1.0.0", ((TextView) main.get().findViewById(R.id.main_settings_version_code)).getText().toString());
        // The debug row stays hidden because the AppConfig debug flag is off, which reset restores
        // after each test.
        assertEquals(View.GONE, main.get().findViewById(R.id.main_settings_debug_info).getVisibility());
    }

    @Test
    public void termsAndPrivacyRowsOpenTheirBoards() throws Exception {
        // The row for each document name must open the link mapped to it, carried as the started
        // intent's data.
        openSettingsPage("{\"boards\": {\"terms\": {\"documents\": {\"bravo_termsofuse\": \"https://notice.example/terms\","
                + " \"bravo_privacy\": \"https://notice.example/privacy\"}}}}");

        main.get().findViewById(R.id.main_settings_terms_of_use).performClick();
        StartApp.settle();
        assertEquals("https://notice.example/terms", shadowOf(app).getNextStartedActivity().getDataString());
        // Pausing and resuming brings the main screen back before the second row is tapped.
        main.pause().resume();
        main.get().findViewById(R.id.main_settings_privacy_policy).performClick();
        StartApp.settle();
        assertEquals("https://notice.example/privacy", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theLicenceRowShowsTheLicencesUntilBack() throws Exception {
        openSettingsPage(null);
        main.get().findViewById(R.id.main_settings_open_source_license).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        // The started intent is fed into a licences activity built here, because Robolectric does
        // not launch started activities.
        SettingsOpenSourceLicenseActivity licences = Robolectric.buildActivity(SettingsOpenSourceLicenseActivity.class, intent).setup().get();
        assertTrue(((TextView) licences.findViewById(R.id.open_source_license_text)).getText().toString().contains("Apache License"));
        licences.findViewById(R.id.main_settings_title_back_button).performClick();
        assertTrue(licences.isFinishing());
    }

    @Test
    public void theDebugRowOfADebugBuildOpensTheDebugSwitches() throws Exception {
        // Must be set before launch so the settings page shows the debug row.
        AppConfig.setDebug(true);
        openSettingsPage(null);
        View debugRow = main.get().findViewById(R.id.main_settings_debug_info);
        assertEquals(View.VISIBLE, debugRow.getVisibility());
        debugRow.performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        TestDebugActivity debug = Robolectric.buildActivity(TestDebugActivity.class, intent).setup().get();
        CheckBox nClickStatus = (CheckBox) debug.findViewById(R.id.debug_show_nclick);
        assertFalse(nClickStatus.isChecked());
        // Checking the box must turn on the stored nClick status; the second click turns it off
        // again so the setting is not left on.
        nClickStatus.performClick();
        assertTrue(DebugModePreference.instance().isShowNclickStatus());
        nClickStatus.performClick();
    }

    @Test
    public void aRowShowsItsPressedStateAndFastTapsOpenItOnce() throws Exception {
        openSettingsPage(null);
        View row = main.get().findViewById(R.id.main_settings_open_source_license);
        // DOWN must show the pressed state. The UP and the explicit performClick then reach the
        // row as two quick clicks, yet only one activity may start, so the second queued intent
        // must be null.
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(row.isPressed());
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        row.performClick();
        StartApp.settle();
        assertFalse(row.isPressed());
        assertEquals(SettingsOpenSourceLicenseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the main screen on its last page, the settings page, with the given notice answers. */
    @SuppressWarnings("unchecked")
    private void openSettingsPage(String noticeDocument) throws Exception {
        // A fixed path in the cache directory. The property is set even when nothing is written.
        File document = new File(app.getCacheDir(), "notice.json");
        if (noticeDocument != null) {
            Files.write(document.toPath(), noticeDocument.getBytes("UTF-8"));
        }
        System.setProperty("notice.document", document.getPath());
        StartApp.photoSaved(true);
        // The cast is unchecked, which the annotation on this method allows.
        main = (ActivityController<? extends MainActivity>) StartApp.launch();
        ((ViewPager) main.get().findViewById(R.id.proto_main_viewpager)).setCurrentItem(2);
        // Lets the pager's page change and the notice answers take effect before the test reads
        // the page.
        StartApp.settle();
    }

    private Dialog tapVersionRow() {
        main.get().findViewById(R.id.main_settings_version).performClick();
        // getLatestDialog returns the most recently shown dialog, so each tap must open a new one
        // for the caller to read.
        return ShadowDialog.getLatestDialog();
    }
}
