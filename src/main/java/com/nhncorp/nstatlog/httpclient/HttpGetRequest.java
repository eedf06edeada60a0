/*
 * Sends one GET request with the given headers through the HttpConnector when run and logs the
 * request and the response status under the tag. Any exception is only logged as a warning and
 * never rethrown.
 */
package com.nhncorp.nstatlog.httpclient;

import android.util.Log;

import java.util.Map;

public class HttpGetRequest implements Runnable {
	private static final String DEFAULT_TAG = "HttpGetRequest";

	private final Map<String, Object> headers;
	private final String tag;
	private final String url;
	private final HttpConnector httpConnector;

	public HttpGetRequest(String url, Map<String, Object> headers,
			HttpConnector httpConnector, String tag) {
		super();
		this.url = url;
		this.headers = headers;
		this.httpConnector = httpConnector;
		this.tag = tag;
	}

	public HttpGetRequest(String url, Map<String, Object> headers,
			HttpConnector httpConnector) {
		this(url, headers, httpConnector, DEFAULT_TAG);
	}

	@Override
	public void run() {
		HttpResponseEntity response = null;

		try {
			HttpLog.logRequest(tag, url, headers);
			response = httpConnector.getWithHeaders(url, headers);
			int statusCode = response.getStatusCode();
			HttpLog.logResponse(tag, url, statusCode);
		} catch (Exception e) {
			Log.w(tag, "Fail to send requeset", e);
		} finally {
			// The response exists only if the connector call returned, so its connection is closed
			// here even when reading the status or logging fails.
			if(response != null){
				response.closeConnection();
			}
		}
	}
}
