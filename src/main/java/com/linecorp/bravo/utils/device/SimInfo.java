package com.linecorp.bravo.utils.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM card's country.
 */
public class SimInfo {

    private static Context context;

    public static void setContext(Context context) {
        SimInfo.context = context;
    }

    /**
     * The SIM's ISO country code, lower case, or "" when there is none.
     */
    public static String getSimCountryIso() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = (manager == null) ? null : manager.getSimCountryIso();
        return (iso == null) ? "" : iso;
    }

    public static boolean isIndonesia() {
        return "id".equalsIgnoreCase(getSimCountryIso());
    }
}
