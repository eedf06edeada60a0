/*
 * Turns AceFields into GET URLs and headers and hands each request to the supplied executor, so
 * request returns as soon as the job is queued. Each typed logging method wraps its arguments in
 * AceFields with a LogType and calls request, which uses buildUrl and buildHeaders.
 * previousEventTime is shared by all calls: it is loaded from SharedPrefParamRepository at
 * construction, swapped under a lock on each URL build, and written back only when
 * saveLastEventTime runs. With useLoginCookie set, a bare host gets an https scheme and the
 * session cookie is read for each request.
 */
package com.nhncorp.nstatlog.ace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nhncorp.nstatlog.ClientInfo;
import com.nhncorp.nstatlog.CookieRepository;
import com.nhncorp.nstatlog.WebkitCookieRepository;
import com.nhncorp.nstatlog.httpclient.AndroidConnectorFactory;
import com.nhncorp.nstatlog.httpclient.ConnectionOptions;
import com.nhncorp.nstatlog.httpclient.HttpConnector;
import com.nhncorp.nstatlog.httpclient.HttpGetRequest;
import com.nhncorp.nstatlog.util.CookieUtils;
import com.nhncorp.nstatlog.util.EncodeUtils;
import com.nhncorp.nstatlog.util.ParamBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AceClient {
    // ace server address
    public static final String ACE_HOST_REAL = "ace.naver.com";
    public static final String ACE_HOST_TEST = "alpha-ace.naver.com";

    /**
     * The Host header is always ACE_HOST_REAL, even when the client was built for ACE_HOST_TEST or
     * another host.
     */
    private static final String HOST_HEADER = ACE_HOST_REAL;
    private static final String NID_COOKIE_KEY = "NID_SES";
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLISEC = 10000;
    private static final int DEFAULT_READ_TIMEOUT_MILLISEC = 10000;

    public static final String TAG = "aceClient";

    private final String userAgent;
    private final String deviceId;
    private String appName;
    private String resolution;
    private String networkProviderName;
    private final String aceServer;
    private ConnectivityManager connManager;
    private final HttpConnector httpConnector;
    private ExecutorService executorPool;
    private CookieRepository cookieRepository;
    private boolean useLoginCookie;
    private SharedPrefParamRepository paramRepository;

    /**
     * Captured once when the class loads, so a locale change while the process runs does not reach
     * the ln parameter.
     */
    private static final String locale = Locale.getDefault().toString();

    /**
     * Only clients built with the protected constructor keep -1; the public constructor replaces
     * it with the time loaded from paramRepository.
     */
    private long previousEventTime = -1;

    public AceClient(Context context, String aceHost, ClientInfo clientInfo, ExecutorService executorPool, boolean useLoginCookie) {
        // This must come first: addScheme reads useLoginCookie to pick the scheme, and
        // setComponentsFromContext then passes aceServer to WebkitCookieRepository.
        this.useLoginCookie = useLoginCookie;
        this.aceServer = addScheme(aceHost);
        this.userAgent = buildUserAgent(clientInfo);
        this.deviceId = clientInfo.getDeviceId();
        this.appName = clientInfo.getAppName();
        this.resolution = clientInfo.getResolution();
        this.networkProviderName = clientInfo.getNetworkOperatorName();

        ConnectionOptions options = new ConnectionOptions()
                .withConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLISEC)
                .withReadTimeout(DEFAULT_READ_TIMEOUT_MILLISEC);
        this.httpConnector = AndroidConnectorFactory.create(options);
        this.executorPool = executorPool;

        setComponentsFromContext(context);
    }

    /**
     * For a client that sends nothing, such as {@link DummyAceClient}: it has no server, connector
     * or context.
     */
    protected AceClient() {
        // The final fields must be assigned, so they are set to null. connManager, paramRepository
        // and executorPool stay null as well, so saveLastEventTime skips its save.
        this.aceServer = null;
        this.userAgent = null;
        this.deviceId = null;
        this.httpConnector = null;
    }

    /**
     * The cookie repository is created only with useLoginCookie; otherwise it stays null unless
     * setCookieRepository supplies one.
     */
    protected void setComponentsFromContext(Context context) {
        if (useLoginCookie) {
            cookieRepository = new WebkitCookieRepository(aceServer, context);
        }
        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        paramRepository = new SharedPrefParamRepository(context);

        previousEventTime = paramRepository.loadTime();
    }

    /**
     * Ace log를 서버에 전송한다.
     */
    public void request(AceFields params) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Start : " + params.getLogType() + " Log from " + params.getScreenName());
        }

        // The URL is built on the calling thread, so the bt/nt swap follows call order even though
        // the GET runs later.
        String reqUrl = buildUrl(params);
        Map<String, Object> headers = buildHeaders();
        HttpGetRequest httpGetRequest = new HttpGetRequest(reqUrl, headers, httpConnector, TAG);
        // The second debug line means the job was handed over, not that the server answered.
        executorPool.execute(httpGetRequest);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Executed : " + params.getLogType() + " Log from " + params.getScreenName());
        }
    }

    /**
     * Parameters are appended in a fixed order. sn, t, app, bt, nt, sr, ln, wi and va are always
     * present; optional fields are dropped when null. A null screen name, app name or resolution
     * is concatenated as the text null.
     */
    private String buildUrl(AceFields params) {
        StringBuilder req = new StringBuilder(aceServer + "/m?");
        req.append("sn=" + urlEncode(params.getScreenName()));
        req.append("&t=" + params.getLogType().getValue());
        req.append("&app=" + urlEncode(appName));
        appendIfNotNull(req, "ni", urlEncode(deviceId));

        long crrentTime = System.currentTimeMillis();

        long bt;
        // The read and replace happen under the lock, so concurrent builds each get a distinct
        // previous time. With events at 1000 and 1500 ms, the second URL carries bt=1000 and
        // nt=1500.
        synchronized (this) {
            bt = previousEventTime;
            previousEventTime = crrentTime;
        }

        req.append("&bt=" + bt);
        req.append("&nt=" + crrentTime);
        req.append("&sr=" + urlEncode(resolution));
        req.append("&ln=" + urlEncode(locale));
        appendIfNotNull(req, "e_cat", urlEncode(params.getEventCategory()));
        appendIfNotNull(req, "e_act", urlEncode(params.getEventAction()));
        appendIfNotNull(req, "e_val", urlEncode(params.getEventValue()));
        appendIfNotNull(req, "cp_name", urlEncode(params.getCampaignName()));
        appendIfNotNull(req, "cp_src", urlEncode(params.getCampaignSource()));
        appendIfNotNull(req, "cp_media", urlEncode(params.getCampaignMedia()));
        appendIfNotNull(req, "order", urlEncode(params.getOrder()));
        // wi is 1 when Wi-Fi or WiMAX is connected, and np (the provider name) is sent only when
        // wi is 0.
        int isWifi = isWifiConnected() ? 1 : 0;
        req.append("&wi=" + isWifi);
        if (isWifi == 0) {
            appendIfNotNull(req, "np", urlEncode(this.networkProviderName));
        }
        req.append("&va=" + VersionConstants.ACE_CLIENT_VERSION);
        appendIfNotNull(req, "vs", urlEncode(params.getJsLibraryVersion()));

        return req.toString();
    }

    /**
     * A null passes through as null, so appendIfNotNull can drop the parameter.
     */
    private String urlEncode(String originalStr) {
        return originalStr != null ? EncodeUtils.encodeUtf8(originalStr) : originalStr;
    }

    private void appendIfNotNull(StringBuilder req, String key, String value) {
        if (value == null) {
            // do nothing
        } else {
            req
            .append("&")
            .append(key)
            .append("=")
            .append(value);
        }
    }

    /**
     * User-Agent, Accept and Host are set on every request. Cookie is added only with
     * useLoginCookie, and only when the stored cookies contain NID_SES; that single pair is all
     * that is forwarded.
     */
    private Map<String, Object> buildHeaders() {
        Map<String, Object> headers = ParamBuilder.newParams(
                ParamBuilder.pair("User-Agent", userAgent));

        headers.put("Accept", "*/*");
        headers.put("Host", HOST_HEADER);
        if (useLoginCookie) {
            // cookieRepository must be non-null here whenever useLoginCookie is true.
            String nidSession = CookieUtils.findCookieVaule(cookieRepository.getCookie(), NID_COOKIE_KEY);
            if (nidSession != null) {
                headers.put("Cookie", NID_COOKIE_KEY + "=" + nidSession);
            }
        }
        return headers;
    }

    /**
     * For example, osVersion 4.4, model X1, app demo and version 1.0 give aceApps (4.4; X1; demo;
     * 1.0).
     */
    protected String buildUserAgent(ClientInfo clientInfo) {
        String appName = clientInfo.getAppName();
        String appVersion = clientInfo.getAppVersion();
        String osVersion = clientInfo.getOsVersion();
        String deviceModel = clientInfo.getDeviceModel();
        return String.format("aceApps (%s; %s; %s; %s)", osVersion, deviceModel, appName, appVersion);
    }

    public void setCookieRepository(CookieRepository cookieProvider) {
        cookieRepository = cookieProvider;
    }

    /**
     * getNetworkInfo can return null for a network type the device lacks, so each type is
     * null-checked before isConnected; either one being connected is enough.
     */
    public boolean isWifiConnected() {
        boolean isWifiConn = false;
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimaxInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        if (wifiInfo != null || wimaxInfo != null) {
            if (wifiInfo != null && wifiInfo.isConnected()) {
                isWifiConn = true;
            } else if (wimaxInfo != null && wimaxInfo.isConnected()) {
                isWifiConn = true;
            }
        }

        return isWifiConn;
    }

    /**
     * 사이트 로그를 전송한다.
     */
    public void site(String screenName) {
        request(new AceFields(LogType.SITE, screenName));
    }

    /**
     * 기본적인 이벤트 로그 전송한다.
     */
    public void event(String screenName, String eventCategory, String eventAction) {
        event(screenName, eventCategory, eventAction, null);
    }

    /**
     * 이벤트 로그를 전송한다.
     */
    public void event(String screenName, String eventCategory,
            String eventAction, String eventValue) {
        AceFields params = new AceFields(LogType.EVENT, screenName)
                .withEventCategory(eventCategory)
                .withEventAction(eventAction)
                .withEventValue(eventValue);
        request(params);
    }

    /**
     * 응답시간 로그를 전송한다.
     */
    public void timing(String screenName, String eventCategory, String eventAction, long timingValue) {
        // The timing value is sent as decimal text in e_val: 250 becomes 250, and the double
        // overload gives forms such as 1.5.
        AceFields params = new AceFields(LogType.TIMING, screenName)
                .withEventCategory(eventCategory)
                .withEventAction(eventAction)
                .withEventValue(String.valueOf(timingValue));
        request(params);
    }

    /**
     * 응답시간 로그를 전송한다.
     */
    public void timing(String screenName, String eventCategory, String eventAction, double timingValue) {
        AceFields params = new AceFields(LogType.TIMING, screenName)
                .withEventCategory(eventCategory)
                .withEventAction(eventAction)
                .withEventValue(String.valueOf(timingValue));
        request(params);
    }

    /**
     * 캠페인 로그를 전송한다.<br/>
     * eventValue는 null로 입력된다.
     */
    public void campaign(String screenName, String campaignName, String campaignSource, String campaignMedia) {
        campaign(screenName, campaignName, campaignSource, campaignMedia, null);
    }

    /**
     * 캠페인 로그를 전송한다.
     */
    public void campaign(String screenName, String campaignName, String campaignSource, String campaignMedia, String eventValue) {
        AceFields params = new AceFields(LogType.CAMPAIGN, screenName)
        .withCampaignName(campaignName)
        .withCampaignSource(campaignSource)
        .withCampaignMedia(campaignMedia)
        .withEventValue(eventValue);
        request(params);
    }

    /**
     * 이커머스 로그를 전송한다.
     */
    public void ecommerce(String screenName, String order) {
        AceFields params = new AceFields(LogType.ECOMMERCE, screenName)
        .withOrder(order);
        request(params);
    }

    /**
     * 이커머스 로그를 전송한다.
     */
    public void ecommerce(String screenName,
            String orderId, String productId, String productName, int count, long price) {
        // Wraps one product in an OrderField and sends it through the varargs overload as a
        // one-element JSON array.
        OrderField orderField = new OrderField()
        .withOrderId(orderId)
        .withProductId(productId)
        .withProductName(productName)
        .withCount(count)
        .withPrice(price);
        ecommerce(screenName, orderField);
    }

    /**
     * 이커머스 로그를 전송한다.
     * @param orderFields
     */
    public void ecommerce(String screenName, OrderField... orderFields) {
        // A null array sends nothing, while an empty array still sends a log whose order is [].
        if (orderFields == null) {
            return;
        }
        String orders = buildEcommerceOrdersContent(orderFields);
        ecommerce(screenName, orders);
    }

    /**
     * Joins the order objects with commas inside brackets, so two orders give [{...},{...}]; the
     * flag skips the comma before the first.
     */
    String buildEcommerceOrdersContent(OrderField[] orderFields) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean notFirst = false;
        for (OrderField orderField : orderFields) {
            if (notFirst == true) {
                sb.append(',');
            }
            notFirst = true;
            sb.append(buildEcommerceOrderContent(orderField));
        }
        sb.append(']');
        return sb.toString();
    }


    /**
     * Every value is written as a JSON string, count and price included, so count 2 and price 1500
     * give "cnt":"2","price":"1500". A null id or name comes back from escapeJson as null and is
     * written as the text null.
     */
    private String buildEcommerceOrderContent(OrderField orderField) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"oid\":\"").append(escapeJson(orderField.getOrderId()))
        .append("\",\"pid\":\"").append(escapeJson(orderField.getProductId()))
        .append("\",\"name\":\"").append(escapeJson(orderField.getProductName()))
        .append("\",\"cnt\":\"").append(orderField.getCount())
        .append("\",\"price\":\"").append(orderField.getPrice())
        .append("\"}");
        return sb.toString();
    }

    /**
     * For example, the name a"b is written as a\"b and a\b as a\\b.
     */
    private static String escapeJson(String value) {
        // Backslashes first, so those put before quotes stay single.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * 예외 로그를 전송한다.<br/>
     * eventValue는 null로 입력됨.
     */
    public void exception(String screenName, String eventCategory, String eventAction) {
        exception(screenName, eventCategory, eventAction, null);
    }

    /**
     * 예외 로그를 전송한다.
     */
    public void exception(String screenName, String eventCategory, String eventAction, String eventValue) {
        AceFields params = new AceFields(LogType.EXCEPTION, screenName)
        .withEventCategory(eventCategory)
        .withEventAction(eventAction)
        .withEventValue(eventValue);
        request(params);
    }

    /**
     * n클릭 로그를 전송한다.
     * @param screenName
     */
    public void nClick(String screenName,
            String eventCategory, String eventAction, String eventValue) {
        AceFields params = new AceFields(LogType.NCLICK, screenName)
        .withEventCategory(eventCategory)
        .withEventAction(eventAction)
        .withEventValue(eventValue);
        request(params);
    }

    /**
     * 이전 이벤트 발생시각을 디바이스의 SharedPreference에 저장한다.<br/>
     * 다음 실행 시 이 시간이 bt 파라미터로 전송된다.
     */
    public void saveLastEventTime() {
        // Clients without a repository, such as those from the protected constructor, save
        // nothing. The last time is written, not the time of the call.
        if (paramRepository != null) {
            paramRepository.saveTime(previousEventTime);
            Log.d(TAG, "saveLastEventTime : " + previousEventTime);
        }
    }

    protected String addScheme(String serverHost) {
        String lowerCaseAdress = serverHost.toLowerCase();
        if (lowerCaseAdress.startsWith("http://") || lowerCaseAdress.startsWith("https://")) {
            return serverHost;
        } else {
            // The login cookie goes only over https.
            return (useLoginCookie ? "https://" : "http://") + serverHost;
        }
    }
}
