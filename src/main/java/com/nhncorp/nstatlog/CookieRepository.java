package com.nhncorp.nstatlog;

/**
 * Source of the cookie header that goes with an ace request.
 */
public interface CookieRepository {

    /**
     * @return the whole cookie header value, such as "a=1; b=2", or null when there is none.
     */
    String getCookie();
}
