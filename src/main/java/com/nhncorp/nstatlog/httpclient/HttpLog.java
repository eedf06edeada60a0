package com.nhncorp.nstatlog.httpclient;

import android.util.Log;

import java.util.Map;

/**
 * Debug log of the requests sent and the status each got.
 */
class HttpLog {

    static void logRequest(String tag, String url, Map<String, Object> headers) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, "GET " + url + " " + headers);
        }
    }

    static void logResponse(String tag, String url, int statusCode) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, statusCode + " " + url);
        }
    }
}
