package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.os.SystemClock;

/**
 * A session that expires once it has gone unused for longer than {@link #timeout()}.
 */
public abstract class TimeoutSession extends Session {

    private long lastUsed;

    protected TimeoutSession(Context context) {
        super(context);
        lastUsed = SystemClock.elapsedRealtime();
    }

    /** The longest pause between two uses, in milliseconds. */
    protected abstract long timeout();

    /**
     * @return false when the session has expired; otherwise true, and the session counts as used now.
     */
    public synchronized boolean checkAndUpdate() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastUsed > timeout()) {
            return false;
        }
        lastUsed = now;
        return true;
    }
}
