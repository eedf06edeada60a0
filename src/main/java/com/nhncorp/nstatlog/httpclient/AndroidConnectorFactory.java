/*
 * Builds an HttpConnector whose GET opens a platform connection, applies the timeouts, copies each
 * header onto it and waits for the status code. It then wraps the still-open connection in a
 * response that the caller must close.
 */
package com.nhncorp.nstatlog.httpclient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Makes connectors on the platform's {@link HttpURLConnection}.
 */
public class AndroidConnectorFactory {

    public static HttpConnector create(final ConnectionOptions options) {
        return new HttpConnector() {
            @Override
            public HttpResponseEntity getWithHeaders(String url, Map<String, Object> headers) throws IOException {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Timeouts are read from options on every request, so changing that options object
                // later affects later requests.
                connection.setConnectTimeout(options.getConnectTimeout());
                connection.setReadTimeout(options.getReadTimeout());
                connection.setUseCaches(false);
                for (Map.Entry<String, Object> header : headers.entrySet()) {
                    // String.valueOf turns a null header value into the text null.
                    connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                }

                final int statusCode;
                try {
                    statusCode = connection.getResponseCode();
                } catch (IOException e) {
                    // The connection is closed before the exception is passed on, because no
                    // response exists for the caller to close.
                    connection.disconnect();
                    throw e;
                }
                return new HttpResponseEntity() {
                    @Override
                    public int getStatusCode() {
                        return statusCode;
                    }

                    @Override
                    public void closeConnection() {
                        connection.disconnect();
                    }
                };
            }
        };
    }
}
