package com.nhncorp.nstatlog.httpclient;

/**
 * The answer to one request, open until {@link #closeConnection()}.
 */
public interface HttpResponseEntity {

    int getStatusCode();

    void closeConnection();
}
