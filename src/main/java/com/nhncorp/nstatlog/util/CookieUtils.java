package com.nhncorp.nstatlog.util;

public class CookieUtils {

    /**
     * @param cookieHeader a cookie header value such as "a=1; b=2", or null.
     * @return the value of the first cookie named key, or null when there is none.
     */
    public static String findCookieVaule(String cookieHeader, String key) {
        if (cookieHeader == null) {
            return null;
        }
        for (String cookie : cookieHeader.split(";")) {
            String pair = cookie.trim();
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }
}
