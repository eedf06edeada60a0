/*
 * Stand-in for the notice service SDK (see LineNotice): the data of an answer.
 */
package jp.quatenex.common.android.notice.model;

public class NoticeCallbackResult<T> {

    private final T data;

    public NoticeCallbackResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
