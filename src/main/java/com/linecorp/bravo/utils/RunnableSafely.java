/*
 * Runnable base class whose run calls runSafely and catches any Exception from it. The exception
 * is logged under the RunnableSafely tag, and in debug builds a notify toast is also shown, so
 * subclasses may throw checked exceptions. Errors are not caught and still propagate.
 */
package com.linecorp.bravo.utils;

import android.util.Log;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.AppConfig;

public abstract class RunnableSafely implements Runnable {

    @Override
    public void run() {
        try {
            runSafely();
        } catch (Exception e) {
            if (AppConfig.isDebug()) {
                CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
            }
            Log.e("RunnableSafely", e.getMessage(), e);
        }
    }

    abstract public void runSafely() throws Exception;
}
