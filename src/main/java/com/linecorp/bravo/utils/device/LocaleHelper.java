package com.linecorp.bravo.utils.device;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Whether the device's locale is set to Indonesia.
     */
    public static boolean isIndonesia() {
        return "ID".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
