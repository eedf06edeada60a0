package com.linecorp.bravo.utils.device;

import android.content.Context;

/**
 * Holds the application context for network checks.
 */
public class NetworkUtils {

    private static Context context;

    public static void setContext(Context context) {
        NetworkUtils.context = context;
    }
}
