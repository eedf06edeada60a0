/*
 * Shows toasts built from the custom_toast layout, with a notify or check icon. Every request is
 * posted to a main-looper Handler, so it can come from any thread. setContext must be called
 * first, since the string lookups and inflation use the stored context.
 */
package com.linecorp.bravo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linecorp.bravo.infra.LogTag;
import com.linecorp.lineselfie.android.R;

/**
 * Toasts in the app's own layout (custom_toast: an icon and a text). They may be asked for from
 * any thread; each is shown from the main thread.
 */
public class CustomToastHelper {

    private static Context context;
    /**
     * This is created when the class loads and is bound to the main looper, whichever thread loads
     * it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void setContext(Context context) {
        CustomToastHelper.context = context;
    }

    public static void showNotifyToast(int messageResId) {
        show(R.drawable.tooltip_notify, context.getString(messageResId));
    }

    /**
     * Shows the message and logs the cause.
     */
    public static void showErrorMessage(int messageResId, Throwable throwable) {
        // The log uses the message text from the resource, so the log line matches the toast.
        LogTag.LOG_INFRA.warn(context.getString(messageResId), throwable);
        showNotifyToast(messageResId);
    }

    public static void showCheckToast(String message) {
        show(R.drawable.tooltip_check, message);
    }

    private static void show(final int iconResId, final String message) {
        // The toast is posted even from the main thread, so it appears later, never within this
        // call.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
                ((ImageView) layout.findViewById(R.id.toast_icon)).setImageResource(iconResId);
                ((TextView) layout.findViewById(R.id.toast_text_view)).setText(message);
                Toast toast = new Toast(context);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
