/*
 * Stand-in for the notice service SDK (see LineNotice): one answer of the service. Each part says
 * whether it was had; a missing app info part carries its error.
 */
package jp.quatenex.common.android.notice.notification.model;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;

public class UnifiedNotices {

    public boolean newCountResult;

    public BoardNewCount newCount;

    public boolean appInfoResult;

    public AppInfoData appInfo;

    public Throwable appInfoError;
}
