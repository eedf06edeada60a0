/*
 * Stand-in for the notice service SDK (see LineNotice): its settings.
 */
package jp.quatenex.common.android.notice;

import android.app.Activity;

import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;

public class LineNoticeConfig {

    private static boolean debug;
    private static String appId;
    private static LineNoticePhase phase;
    private static LineNoticeDomain domain;
    private static String marketCode;
    private static Class<? extends Activity> notificationActivity;
    private static BoardInfo boardInfo;

    public static void setDebug(boolean debug) {
        LineNoticeConfig.debug = debug;
    }

    public static void setAppId(String appId) {
        LineNoticeConfig.appId = appId;
    }

    public static void setPhase(LineNoticePhase phase) {
        LineNoticeConfig.phase = phase;
    }

    public static void setDomain(LineNoticeDomain domain) {
        LineNoticeConfig.domain = domain;
    }

    public static void setMarketCode(String marketCode) {
        LineNoticeConfig.marketCode = marketCode;
    }

    /** The activity that shows notices. */
    public static void setNotificationActivity(Class<? extends Activity> notificationActivity) {
        LineNoticeConfig.notificationActivity = notificationActivity;
    }

    /** The board whose new posts the answers count. */
    public static void setBoardInfo(BoardInfo boardInfo) {
        LineNoticeConfig.boardInfo = boardInfo;
    }

    static boolean isDebug() {
        return debug;
    }

    static Class<? extends Activity> getNotificationActivity() {
        return notificationActivity;
    }

    static BoardInfo getBoardInfo() {
        return boardInfo;
    }

    static String describe() {
        return "app " + appId + ", " + phase + ", " + domain + ", " + marketCode;
    }
}
