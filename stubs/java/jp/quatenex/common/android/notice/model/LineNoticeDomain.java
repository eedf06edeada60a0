/*
 * Stand-in for the notice service SDK (see LineNotice): the service's domain.
 */
package jp.quatenex.common.android.notice.model;

public enum LineNoticeDomain {
    LINE3RD
}
