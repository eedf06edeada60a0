/*
 * Carries connect and read timeouts, set through chained with methods. Unset values stay 0, and
 * the getters are package-private, so only the httpclient package reads them.
 */
package com.nhncorp.nstatlog.httpclient;

/**
 * Timeouts of a connector, in milliseconds; 0 means the platform's default.
 */
public class ConnectionOptions {

    private int connectTimeout;
    private int readTimeout;

    public ConnectionOptions withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ConnectionOptions withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    int getReadTimeout() {
        return readTimeout;
    }
}
