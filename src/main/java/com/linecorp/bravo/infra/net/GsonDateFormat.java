package com.linecorp.bravo.infra.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds the Gson the app parses its JSON with; dates use the ISO 8601 form.
 */
public class GsonDateFormat {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static Gson build() {
        return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }
}
