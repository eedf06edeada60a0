package jp.quatenex.android.commons.nstat;

/**
 * Makes the events of one page type (LCS "u=").
 */
public class EventFactory {

    private final String pageType;

    public EventFactory(String pageType) {
        this.pageType = pageType;
    }

    public Event newEvent(String areaCode, String itemCode, String docId) {
        return new Event(pageType, areaCode, itemCode, docId);
    }

    String getPageType() {
        return pageType;
    }
}
