/*
 * Writes each message to logcat under the fixed tag at the chosen level. String.valueOf turns the
 * message into text, so a null message prints as null.
 */
package jp.quatenex.android.commons.lang;

import android.util.Log;

/**
 * A logcat writer bound to one tag. A message may be any object; a Throwable is logged with its stack trace.
 */
public class LogObject {

    private final String tag;

    public LogObject(String tag) {
        this.tag = tag;
    }

    public void verbose(Object message) {
        // The one-argument forms pass the message as the throwable when it is one, so error(e)
        // logs both e's text and its stack trace. Otherwise the throwable is null.
        Log.v(tag, String.valueOf(message), cause(message));
    }

    public void debug(Object message) {
        Log.d(tag, String.valueOf(message), cause(message));
    }

    /**
     * With an explicit throwable, the message is used only as text, even when it is itself a
     * Throwable.
     */
    public void debug(Object message, Throwable t) {
        Log.d(tag, String.valueOf(message), t);
    }

    public void info(Object message) {
        Log.i(tag, String.valueOf(message), cause(message));
    }

    public void info(Object message, Throwable t) {
        Log.i(tag, String.valueOf(message), t);
    }

    public void warn(Object message) {
        Log.w(tag, String.valueOf(message), cause(message));
    }

    public void warn(Object message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
    }

    public void error(Object message) {
        Log.e(tag, String.valueOf(message), cause(message));
    }

    public void error(Object message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    private static Throwable cause(Object message) {
        return message instanceof Throwable ? (Throwable) message : null;
    }
}
