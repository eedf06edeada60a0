/*
 * Writes the LCS registered and sent steps as debug lines on the shared commons log, with the
 * session's text appended.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.PrivateConst;

/**
 * Logs the steps of an LCS send.
 */
class NStatLogObject {

    void lcsRegistered(Session session) {
        PrivateConst.COMMONS_CORE_LOG_OBJECT.debug("LCS registered: " + session);
    }

    void lcsSended(Session session) {
        PrivateConst.COMMONS_CORE_LOG_OBJECT.debug("LCS sent: " + session);
    }
}
