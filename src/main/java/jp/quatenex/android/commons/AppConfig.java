package jp.quatenex.android.commons;

import jp.quatenex.android.commons.lang.Phase;

/**
 * Process-wide build settings: the debug flag and the server phases, set once at application start.
 */
public class AppConfig {

    private static boolean debug;
    private static Phase phase = Phase.RELEASE;
    private static Phase nstatPhase = Phase.RELEASE;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        AppConfig.debug = debug;
    }

    public static void setPhase(Phase phase) {
        AppConfig.phase = phase;
    }

    public static void setNstatPhase(Phase nstatPhase) {
        AppConfig.nstatPhase = nstatPhase;
    }

    public static Phase getNstatPhase() {
        return nstatPhase;
    }
}
