/*
 * Stand-in for the notice service SDK (see LineNotice): told of what polling finds.
 */
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.notification.model.NotificationData;

public interface LineNoticeListener {

    /** A notice that polling found and that was not handed on before. */
    void onShowBanner(NotificationData data);

    void onReceiveAppLink(String appLink);
}
