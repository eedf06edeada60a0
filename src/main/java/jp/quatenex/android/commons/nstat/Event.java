/*
 * Records one click's page type, area, item and optional document id, stamped with the time of
 * construction.
 */
package jp.quatenex.android.commons.nstat;

/**
 * One click of a page type's area and item.
 */
public class Event {

    final String pageType;
    final String areaCode;
    final String itemCode;
    final String docId;
    final long time = System.currentTimeMillis();

    Event(String pageType, String areaCode, String itemCode, String docId) {
        this.pageType = pageType;
        this.areaCode = areaCode;
        this.itemCode = itemCode;
        this.docId = docId;
    }

    @Override
    public String toString() {
        // A null docId is dropped, so home, top, btn prints as home top.btn @ followed by the
        // time.
        return pageType + " " + areaCode + "." + itemCode + (docId == null ? "" : " " + docId) + " @" + time;
    }
}
