/*
 * Stand-in for the notice service SDK (see LineNotice): how many posts of a board are new.
 */
package jp.quatenex.common.android.notice.board.model;

public class BoardNewCount {

    private final int newCount;

    public BoardNewCount(int newCount) {
        this.newCount = newCount;
    }

    public int getNewCount() {
        return newCount;
    }
}
