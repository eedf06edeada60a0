/*
 * Stand-in for the notice service SDK (see LineNotice): the board whose new posts are counted.
 */
package jp.quatenex.common.android.notice.board.model;

public class BoardInfo {

    public String category;

    public String headerTitle;

    /** Days a post counts as new. */
    public int newMarkTerm;
}
