package jp.quatenex.android.commons.net;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.nstat.Session;

/**
 * An HTTP client for one session: its user agent is the session's, and it keeps the cookies the
 * server sets. Close it when done.
 */
public class SimpleHttpClient {

    private final DefaultHttpClient client;

    /**
     * @param threadSafe whether several threads may use the client at once.
     * @param redirecting whether redirects are followed; when not, a redirect is a failure.
     */
    public SimpleHttpClient(Session session, boolean threadSafe, boolean redirecting) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, HttpClientHelper.getCachedUserAgent(session));
        HttpClientParams.setRedirecting(params, redirecting);
        ClientConnectionManager manager = threadSafe ? HttpClientHelper.newMultiClientConnectionManager(params)
                : HttpClientHelper.newSingleClientConnectionManager(params);
        client = new DefaultHttpClient(manager, params);
    }

    public CookieStore getCookieStore() {
        return client.getCookieStore();
    }

    /**
     * Sends a GET with the headers and the query parameters (null ones are skipped) and reads the
     * answer's body away.
     *
     * @throws HttpResponseException when the status is 300 or above.
     */
    public void getAndConsume(String url, HeaderList headers, NameValuePair... params) throws IOException {
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        for (NameValuePair param : params) {
            if (param != null) {
                query.add(param);
            }
        }
        HttpGet get = new HttpGet(query.isEmpty() ? url
                : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(query, "UTF-8"));
        if (headers != null) {
            for (Header header : headers) {
                get.setHeader(header);
            }
        }

        HttpResponse response = client.execute(get);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            entity.consumeContent();
        }
        int status = response.getStatusLine().getStatusCode();
        if (status >= 300) {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
