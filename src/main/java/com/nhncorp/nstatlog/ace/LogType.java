package com.nhncorp.nstatlog.ace;

/**
 * Kind of an ace log; {@link #getValue()} is what the request sends as "t".
 */
public enum LogType {
    SITE("site"),
    EVENT("event"),
    TIMING("timing"),
    CAMPAIGN("campaign"),
    ECOMMERCE("ecommerce"),
    EXCEPTION("exception"),
    NCLICK("nclick");

    private final String value;

    private LogType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
