/*
 * Deserializes one JSON document into an instance of the class given at construction, using the
 * Gson from GsonDateFormat.build, from a raw resource, a file path or an input stream. Each run
 * method stores its result in container, which getJsonListContainer returns. Failures are logged
 * rather than thrown, and a failed run leaves the previous container, or null, in place.
 */
package com.linecorp.bravo.core.controller;

import android.content.Context;

import com.google.gson.Gson;
import com.linecorp.bravo.infra.net.GsonDateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import jp.quatenex.android.commons.lang.LogObject;

public class JsonResourceParser<T> {
    private static final LogObject LOG = new LogObject("JsonResourceParser");

    private final Class<T> containerClass;

    /**
     * Null until a run succeeds; each later run replaces it, so read it before reusing the parser.
     */
    private T container;

    public JsonResourceParser(Class<T> clazz) {
        this.containerClass = clazz;
    }

    public void runWithRawResourceId(Context context, int rawResourceId) {
        Reader reader = null;
        try {
            Gson gson = GsonDateFormat.build();
            // InputStreamReader without a charset decodes with the platform default charset; the
            // same holds in the other run methods.
            reader = new InputStreamReader(context.getResources().openRawResource(rawResourceId));
            container = gson.fromJson(reader, containerClass);
        } catch (Exception e) {
            LOG.error(e, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.warn(e);
                }
            }
        }
    }

    public void runWithFilePath(String jsonFilePath) {
        Reader reader = null;
        InputStream in = null;
        try {
            Gson gson = GsonDateFormat.build();
            File jsonFile = new File(jsonFilePath);
            in = new FileInputStream(jsonFile);
            reader = new InputStreamReader(in);
            container = gson.fromJson(reader, containerClass);
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    in.close();
                } catch (IOException e) {
                    LOG.warn(e);
                }
            }
        }
    }

    public T getJsonListContainer() {
        return container;
    }

    /**
     * Closing the reader in finally also closes the caller's stream, so it cannot be reused after
     * this call.
     */
    public void runWithInputStream(InputStream is) {
        Reader reader = null;
        try {
            Gson gson = GsonDateFormat.build();
            reader = new InputStreamReader(is);
            container = gson.fromJson(reader, containerClass);
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.warn(e);
                }
            }
        }
    }
}
