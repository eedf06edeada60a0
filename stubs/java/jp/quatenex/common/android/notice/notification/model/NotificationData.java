/*
 * Stand-in for the notice service SDK (see LineNotice): one notice.
 */
package jp.quatenex.common.android.notice.notification.model;

public class NotificationData {

    public final String title;

    public final String body;

    public NotificationData(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
