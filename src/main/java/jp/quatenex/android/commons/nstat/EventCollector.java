/*
 * Receives nStat reports as static calls. appStart logs the session and, when asked, sends the
 * LCS. sendLCS chooses a context and passes the page type to LCSSender. click only logs.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * Takes what {@link NstatFactory} reports: the app start and LCS sends go to {@link LCSSender};
 * clicks, which have no transport, are logged.
 */
final class EventCollector {

    private static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;

    /**
     * Volatile, so a context stored by setContext on one thread is seen by sends on another.
     */
    private static volatile Context context;

    private EventCollector() {
    }

    static void setContext(Context context) {
        EventCollector.context = context;
    }

    static void appStart(Context context, Session session, EventFactory eventFactory, boolean sendLcs) {
        log.debug("nStat app start: " + session);
        if (sendLcs) {
            sendLCS(context, session, eventFactory);
        }
    }

    static void sendLCS(Context context, Session session, EventFactory eventFactory) {
        // An explicit context wins over the stored one. With neither, or with no session or
        // factory, nothing is sent and a warning is logged.
        Context target = context != null ? context : EventCollector.context;
        if (target == null || session == null || eventFactory == null) {
            log.warn("nStat is not initialised: LCS not sent");
            return;
        }
        LCSSender.sendLCS(target, session, eventFactory.getPageType());
    }

    static void click(Session session, Event event) {
        log.debug("nStat click: " + event + " in " + session);
    }
}
