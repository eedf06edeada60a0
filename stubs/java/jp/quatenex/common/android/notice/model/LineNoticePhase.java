/*
 * Stand-in for the notice service SDK (see LineNotice): the service's phase.
 */
package jp.quatenex.common.android.notice.model;

public enum LineNoticePhase {
    BETA, REAL
}
