/*
 * Sends an LCS request over HTTP on a background thread and keeps the NNB cookie the server
 * returns. sendLCS queues a task on a shared single-thread executor, so requests run one at a time
 * in the order they were queued. Each task builds the URL from the phase-dependent host and the
 * page type, and the User-Agent from the Session. If ValueStore already holds an NNB value, a
 * cookie carrying it is sent. Only when no NNB was stored is the client's cookie store scanned
 * after the request, and the first NNB value found is written back to ValueStore.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.net.HeaderList;
import jp.quatenex.android.commons.net.SimpleHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

final class LCSSender {

    private static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;

    /**
     * Static and shared by every call; with a single worker, a slow request delays the ones queued
     * behind it.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * コンストラクタ
     */
    private LCSSender() {
    }

    /**
     * 非同期でLCSを送信する。
     * @param context Application Context
     * @param session セッション
     * @param pageType ユーザカウント等で、集計単位となるURLの指定（LCSのu=）。
     *
     */
    static void sendLCS(final Context context, final Session session, final String pageType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NStatLogObject nStatLog = new NStatLogObject();

                // Recorded before any network work, so a registration is logged even when the
                // request later fails; lcsSended below runs only after getAndConsume returns
                // without throwing.
                nStatLog.lcsRegistered(session);

                String domain = getDomain();
                String url = makeUrl(domain, pageType);
                String userAgent = makeUserAgent(session);
                Cookie nnbCookie = makeNNBCookie(context, domain);
                if (AppConfig.isDebug()) {
                    // Logs an empty string rather than null when no NNB has been stored yet.
                    String nnbCookieStr = nnbCookie == null ? "" : nnbCookie.getValue();
                    log.verbose("[" + LCSSender.class.getSimpleName() + "] sendLCS() : \n url = " + url + "\n User-Agent = " + userAgent + "\n NNB = " + nnbCookieStr);
                }

                HeaderList headerList = new HeaderList("User-Agent", userAgent);
                SimpleHttpClient client = new SimpleHttpClient(session, false, false);
                try {
                    // With no stored NNB nothing is added here, and saveNNB after the request
                    // picks up whatever NNB cookie the response left in the client's store.
                    if (nnbCookie != null) {
                        client.getCookieStore().addCookie(nnbCookie);
                    }
                    client.getAndConsume(url, headerList, (NameValuePair) null);
                    if (nnbCookie == null) {
                        saveNNB(context, client.getCookieStore(), nStatLog);
                    }
                    nStatLog.lcsSended(session);

                } catch (Exception e) {
                    if (AppConfig.isDebug()) {
                        log.info("[" + LCSSender.class.getSimpleName() + "] sendLCS() : failed to send LCS event : " + e);
                    } else {
                        log.warn("[" + LCSSender.class.getSimpleName() + "] sendLCS() : failed to send LCS event.", e);
                    }
                } finally {
                    // Runs on success and failure alike.
                    client.close();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    static Cookie makeNNBCookie(Context context, String domain) {
        // Returns null when the stored value is null or empty; domain and path "/" are set so the
        // cookie store attaches it to requests for the LCS host.
        String nnb = ValueStore.getNNB(context);

        BasicClientCookie cookie = null;
        if (StringUtils.isNotEmpty(nnb)) {
            cookie = new BasicClientCookie("NNB", nnb);
            cookie.setDomain(domain);
            cookie.setPath("/");
        }
        return cookie;
    }

    private static String getDomain() {
        // Only the RELEASE phase selects the production host; every other phase uses the alpha
        // host.
        return AppConfig.getNstatPhase() == Phase.RELEASE ? "lcs.quatenex.jp" : "alpha-lcs.naver.com";
    }

    private static String makeUrl(String domain, String pageType) {
        return new StringBuilder(64).append("http://").append(domain).append("/m?u=client%3A%2F%2F").append(pageType).append("&EOU").toString();
    }

    private static String makeUserAgent(Session session) {
       // A fixed product token followed, in parentheses, by OS name and version, device model, the
       // User-Agent app id and the app version, each separated by "; " and taken verbatim from the
       // session.
       return  new StringBuilder(64).append("nApps (").append(session.osName).append(' ').append(session.osVer).append("; ").append(session.deviceName).append("; ").append(session.appIdForUserAgent).append("; ").append(session.appVer).append(')').toString();
    }

    private static void saveNNB(Context context, CookieStore cookieStore, NStatLogObject nStatLog) {
        // Without a context there is nowhere to persist the value, so nothing is saved.
        if (context == null) {
            return;
        }

        // cookieStoreからNNBを取り出す。
        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie cookie : cookies) {
            // NNBに等しければValueStoreに保存する。
            if ("NNB".equalsIgnoreCase(cookie.getName())) {
                String nnbValue = cookie.getValue();

                if (AppConfig.isDebug()) {
                    log.verbose("[" + LCSSender.class.getSimpleName() + "] saveNNB() : NNB = " + nnbValue);
                }

                if (StringUtils.isNotEmpty(nnbValue)) {
                    ValueStore.setNNB(context, cookie.getValue());
                }
                break;
            }
        }
    }
}
