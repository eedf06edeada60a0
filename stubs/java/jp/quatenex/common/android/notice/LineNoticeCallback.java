/*
 * Stand-in for the notice service SDK (see LineNotice): the answer callback.
 */
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.model.NoticeCallbackResult;

public interface LineNoticeCallback<T> {

    /**
     * Called on the main thread. result is false when the service's answer could not be had; the
     * data is then null.
     */
    void onResult(boolean result, NoticeCallbackResult<T> noticeCallbackResult);
}
