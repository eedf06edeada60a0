package com.nhncorp.nstatlog.httpclient;

import java.io.IOException;
import java.util.Map;

/**
 * Sends one HTTP request and hands back its response.
 */
public interface HttpConnector {

    /**
     * Sends a GET to the url with the given request headers. The caller closes the response.
     */
    HttpResponseEntity getWithHeaders(String url, Map<String, Object> headers) throws IOException;
}
