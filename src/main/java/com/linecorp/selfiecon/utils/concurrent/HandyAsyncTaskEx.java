package com.linecorp.selfiecon.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Runs a command's executeExceptionSafely on a background thread and hands its outcome to
 * onResult on the main thread. An exception thrown by the command is passed to onResult with a
 * false result; an Error (such as running out of memory) is logged and reported as a plain false
 * result. A cancelled task gets no callback.
 */
public class HandyAsyncTaskEx {

    private static final LogObject LOG = new LogObject("HandyAsyncTaskEx");
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private final HandyAsyncCommandEx command;
    private volatile boolean cancelled = false;
    private Future<?> future;

    public HandyAsyncTaskEx(HandyAsyncCommandEx command) {
        this.command = command;
    }

    public void execute() {
        executeOn(POOL);
    }

    protected synchronized void executeOn(Executor executor) {
        FutureTask<Void> task = new FutureTask<Void>(this::runCommand, null);
        future = task;
        executor.execute(task);
    }

    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    private void runCommand() {
        if (cancelled) {
            return;
        }
        boolean result = false;
        Exception exception = null;
        try {
            result = command.executeExceptionSafely();
        } catch (Exception e) {
            exception = e;
        } catch (Error e) {
            LOG.error(e);
        }
        final boolean finalResult = result;
        final Exception finalException = exception;
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    command.onResult(finalResult, finalException);
                }
            }
        });
    }
}
