/*
 * Checks that an exception thrown inside RunnableSafely on a background thread, with debug on,
 * ends with the debug toast shown from the main looper, carrying the catched_exception_debug text
 * in its custom view.
 */
package com.linecorp.bravo.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.linecorp.lineselfie.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.android.commons.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomToastHelperTest {

    @Test
    public void anExceptionCaughtOnAWorkerThreadShowsTheDebugToastFromTheMainThread() throws Exception {
        CustomToastHelper.setContext(RuntimeEnvironment.getApplication());
        // The debug flag is set because this test expects the caught exception to be reported by a
        // toast.
        AppConfig.setDebug(true);
        Thread worker = new Thread(new RunnableSafely() {
            @Override
            public void runSafely() throws Exception {
                throw new Exception("failed");
            }
        });
        worker.start();
        // Joining first ensures the worker has finished before the main looper is drained, so
        // whatever it posted is there to run.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        Toast toast = ShadowToast.getLatestToast();
        // The text sits in the toast's custom view under toast_text_view, not in a default toast
        // message.
        TextView text = (TextView) toast.getView().findViewById(R.id.toast_text_view);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.catched_exception_debug), text.getText().toString());
    }
}
