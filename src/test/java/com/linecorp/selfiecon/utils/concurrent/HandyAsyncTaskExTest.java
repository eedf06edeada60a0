/*
 * Checks that HandyAsyncTaskEx delivers each command's outcome on the main thread through the
 * callbacks the command overrides. It also checks that HandySerialAsyncTaskEx runs queued commands
 * one after another and skips a cancelled one. record fails on any callback that arrives off the
 * main thread and logs its name, while idleUntil drains the main looper until enough callbacks
 * have arrived.
 */
package com.linecorp.selfiecon.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandyAsyncTaskExTest {

    private final List<String> calls = new ArrayList<String>();

    private void record(String call) {
        // A callback run on a worker thread fails the test here.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        calls.add(call);
    }

    private void idleUntil(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; after that the caller's assertions report
        // whatever has arrived.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bothCallbackStylesReachTheCallerOnTheMainThread() throws Exception {
        // The first command returns true and overrides only onResult, which must get true and a
        // null exception.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                record("onResult " + result + " " + exception);
            }
        }).execute();
        // An Error such as OutOfMemoryError, not just an Exception, must end in onFailure.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                throw new OutOfMemoryError();
            }

            @Override
            public void onFailure() {
                record("onFailure");
            }
        }).execute();
        // The third command throws an exception, so onException gets it with its message and
        // onSuccess must stay silent.
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                throw new IllegalStateException("boom");
            }

            @Override
            public void onSuccess() {
                record("onSuccess");
            }

            @Override
            public void onException(Exception exception) {
                record("onException " + exception.getMessage());
            }
        }).execute();

        idleUntil(3);
        // Exactly three records means each of the three tasks reported exactly once.
        assertEquals(3, calls.size());
        assertFalse(calls.contains("onSuccess"));
        assertEquals(true, calls.contains("onResult true null"));
        assertEquals(true, calls.contains("onFailure"));
        assertEquals(true, calls.contains("onException boom"));
    }

    private HandySerialAsyncTaskEx serialTask(final String name, final CountDownLatch gate, final List<String> runs) {
        return new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                // Every serial command blocks on the same latch, so none can finish before the
                // test opens it.
                gate.await();
                runs.add(name);
                return true;
            }

            @Override
            public void onSuccess() {
                record(name);
            }
        });
    }

    @Test
    public void serialTasksRunInOrderAndACancelledOneIsNeitherRunNorReported() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        List<String> runs = new ArrayList<String>();
        serialTask("first", gate, runs).executeSingleThreaded();
        HandySerialAsyncTaskEx second = serialTask("second", gate, runs);
        second.executeSingleThreaded();
        serialTask("third", gate, runs).executeSingleThreaded();
        // second is cancelled while first still waits on the latch; opening the latch then lets
        // first and third run.
        second.cancel(true);
        gate.countDown();

        idleUntil(2);
        assertEquals("[first, third]", runs.toString());
        // The background order in runs and the main-thread order in calls both read first, then
        // third, with no trace of second.
        assertEquals("[first, third]", calls.toString());
    }
}
