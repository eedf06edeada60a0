package com.linecorp.bravo.utils;

import android.os.StrictMode;

public class SimpleStrictMode {

    /**
     * Turns on StrictMode's default detection, which logs what it finds, when enable is set.
     */
    public static void enableDefaults(boolean enable) {
        if (enable) {
            StrictMode.enableDefaults();
        }
    }
}
