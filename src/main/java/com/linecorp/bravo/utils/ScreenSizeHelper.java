/*
 * Reads the screen width and height in pixels from the display metrics of a stored context.
 */
package com.linecorp.bravo.utils;

import android.content.Context;

/**
 * The screen's size in pixels.
 */
public class ScreenSizeHelper {

    /**
     * This must be set before either getter is called, or they fail on a null context.
     */
    private static Context context;

    public static void setContext(Context context) {
        ScreenSizeHelper.context = context;
    }

    public static int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
