/*
 * Points LineNotice at a local JSON document through a system property and checks what LANHelper
 * gets from it: the notice answer with app info and new count, the launch of the notice activity,
 * and the privacy board page. The helpers poll up to 500 times at 10 ms, idling the main looper
 * each time so callbacks and activity starts posted there can run. The After method removes the
 * property again.
 */
package com.linecorp.bravo.infra.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

@RunWith(RobolectricTestRunner.class)
public class LANHelperTest {

    @After
    public void resetDocument() {
        // Without this, later tests would keep reading this test's temporary document.
        System.clearProperty(LineNotice.DOCUMENT_PROPERTY);
    }

    @Test
    public void noticesVersionAndPagesComeFromTheNoticeDocument() throws Exception {
        // The document holds app info, a notice board with a new count of 3, a privacy link under
        // terms.documents.bravo_privacy and one notice titled Hello.
        useDocument("{\"appInfo\":{\"version\":\"2.0.0\",\"marketAppLink\":\"market://details?id=x\"},"
                + "\"boards\":{\"notice\":{\"newCount\":3},"
                + "\"terms\":{\"documents\":{\"bravo_privacy\":\"https://notice.test/privacy\"}}},"
                + "\"notices\":[{\"id\":\"n1\",\"title\":\"Hello\",\"body\":\"Text\"}]}");

        UnifiedNotices answer = getNotice().getData();
        // Both the app-info and new-count parts must be reported as successful.
        assertTrue(answer.appInfoResult && answer.newCountResult);
        assertEquals("2.0.0", answer.appInfo.version);
        assertEquals("market://details?id=x", answer.appInfo.marketAppLink);
        assertEquals(3, answer.newCount.getNewCount());

        // as LANHelper.showNoticesOnlyOnce does, whose once-a-process flag other tests may have spent
        LineNotice.showNotices(true, null);
        Intent notices = nextStartedActivity();
        // The notice activity receives the notice titles as an extra, here the single title Hello.
        assertEquals(NoticeNotificationActivity.class.getName(), notices.getComponent().getClassName());
        assertArrayEquals(new String[] {"Hello"}, notices.getStringArrayExtra(NoticeNotificationActivity.EXTRA_TITLES));

        // The privacy board opens an ACTION_VIEW intent whose data is the link given under
        // bravo_privacy.
        LANHelper.showPrivacyBoard();
        Intent page = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://notice.test/privacy", page.getDataString());
    }

    private static void useDocument(String json) throws Exception {
        // The temporary file is deleted when the JVM exits.
        File file = File.createTempFile("notice", ".json");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes("UTF-8"));
        }
        // The property holds the file's path, which is where LineNotice reads the document from.
        System.setProperty(LineNotice.DOCUMENT_PROPERTY, file.getPath());
    }

    /** The answer to LANHelper.getNotice, or null when it answered with failure. */
    private static NoticeCallbackResult<UnifiedNotices> getNotice() throws Exception {
        // The array wrapper separates two states: a null reference means no answer yet, and an
        // array holding null means an answer of failure.
        final AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
        LANHelper.getNotice(true, new LineNoticeCallback<UnifiedNotices>() {
            @Override
            public void onResult(boolean result, NoticeCallbackResult<UnifiedNotices> data) {
                answer.set(new Object[] {result ? data : null});
            }
        });
        // Polls for about 5 s in total; if no answer comes, answer.get() stays null and the read
        // below throws a NullPointerException.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        @SuppressWarnings("unchecked")
        NoticeCallbackResult<UnifiedNotices> data = (NoticeCallbackResult<UnifiedNotices>) answer.get()[0];
        return data;
    }

    private static Intent nextStartedActivity() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes the intent it returns, so successive calls yield
        // successive launches.
        for (int i = 0; i < 500 && app.peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app.getNextStartedActivity();
    }
}
