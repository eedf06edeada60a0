package jp.quatenex.android.commons.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.Session;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Helper class for http client
 */
@ThreadSafe
public final class HttpClientHelper {

	/**
	 * useOCC 메소드를 통해서, 내부적으로 OCC 사용을 하도록 설정합니다.
	 * 기본값으로는 OCC 를 사용하지 않습니다.
	 * 해당 기능을 사용하시고자 하면, 반드시 관리자와 협의하셔야 합니다.
	 */
	private static volatile boolean isUseOCC = false;

	private HttpClientHelper() {
	}
	
	/**
	 * There is one cached value per process, shared by both getCachedUserAgent overloads.
	 * Whichever call builds it first wins, and later appIds, sessions or useOCC() calls do not
	 * rebuild it. Two threads racing here may both build it, and the last write wins.
	 */
	private static volatile String userAgent;

	public static String getCachedUserAgent(Context context, String appId) {
		// An empty appId returns "" without caching anything, so a later call with a real appId
		// still builds the value.
		if (StringUtils.isEmpty(appId)) {
			return "";
		}
		if (userAgent != null) {
			return userAgent;
		}
		userAgent = makeUserAgent(context, appId);
		return userAgent;
	}

	public static String getCachedUserAgent(Session session) {
		if(session == null || StringUtils.isEmpty(session.appIdForUserAgent)){
			return "";
		}
		
		if (userAgent != null) {
			return userAgent;
		}
		userAgent = makeUserAgent(session);
		return userAgent;
	}

	/**
	 * @see #makeUserAgent(Context, String, Object...)
	 */
	public static String makeUserAgent(Context context, String appId) {
		// The cast passes a one-element array holding null rather than a null array. The extras
		// loop skips that element, so no "; " segment is added.
		return makeUserAgent(context, appId, (Object) null);
	}

	/**
	 * appId 가 비어 있는 경우 string empty 를 반환
	 * 
	 * @param appId
	 *            app id string
	 * @param extras
	 *            - input null value is skipped
	 *            - input {@link Object#toString()} 의 앞 뒤 빈칸 제거됨
	 *            - 그것도 빈 문자열이면 skip
	 */
	public static String makeUserAgent(Context context, String appId,
			Object... extras) {
		if (StringUtils.isEmpty(appId)) {
			return "";
		}

		String appVer = getAppVersion(context);
		Locale locale = getAppLocale(context);
		String occ = getOcc(context);

		return makeUserAgent(appId, appVer, Build.VERSION.RELEASE, locale,
				Build.MODEL, Build.ID, occ, extras);
	}

	/**
	 * @param session 세션
	 * @see #makeUserAgent(Context, String, Object...)
	 */
	public static String makeUserAgent(Session session, Object... extras) {
		if (session == null || StringUtils.isEmpty(session.appIdForUserAgent)) {
			return "";
		}

		return makeUserAgent(session.appIdForUserAgent, session.appVer,
				session.osVer, session.locale, session.deviceName,
				session.buildId, session.getOCC(), extras);
	}

	/**
	 * multithread 에서 사용하려면 {@link #newMultiClientConnectionManager(HttpParams)},
	 * 단일 연결용으로는 {@link #newSingleClientConnectionManager(HttpParams)} 를 사용한다.<br/>
	 * 
	 * @param params
	 *            레퍼런스 {@link ConnManagerParams}, {@link ConnManagerPNames}
	 */
	@Deprecated
	public static ClientConnectionManager newClientConnectionManager(HttpParams params) {
		return newMultiClientConnectionManager(params);
	}
	
	/**
	 * @param params
	 *            레퍼런스 {@link ConnManagerParams}, {@link ConnManagerPNames}
	 */
	public static ClientConnectionManager newMultiClientConnectionManager(HttpParams params){
		return new ThreadSafeClientConnManager(params, newSchemeRegistry());
	}
	
	/**
	 * @param params
	 *            레퍼런스 {@link ConnManagerParams}, {@link ConnManagerPNames}
	 */
	public static ClientConnectionManager newSingleClientConnectionManager(HttpParams params) {
		return new SingleClientConnManager(params, newSchemeRegistry());
	}

	static String makeUserAgent(String appId, String appVer, String osVer,
			Locale locale, String deviceName, String buildId, String occ,
			Object... extras) {

		// A null locale falls back to the JVM default. An empty country still yields a trailing
		// dash, as in "ko-".
		if (locale == null) {
			locale = Locale.getDefault();
		}

		// for example 
		//  mapp_android/4.6.2 (Linux; U; Android 4.1; ko-KR; occ-KR; SHV-E210L Build/JRO03C)
		StringBuilder sb = new StringBuilder(128).append(appId).append('/')
				.append(appVer).append(" (")
				.append("Linux; U; ")
				.append("Android").append(' ').append(osVer).append("; ")
				.append(locale.getLanguage()).append('-').append(locale.getCountry());

		// occ is null unless useOCC() was called, and then the whole "; occ-" segment is left out.
		if (occ != null) {
			sb.append("; occ-").append(occ);
		}
		sb.append("; ").append(deviceName).append(" Build/").append(buildId);

		if (extras != null) {
			for (Object extra : extras) {
				if (extra != null) {
					// An extra of "  beta " is added as "beta", while one that trims to empty adds
					// nothing.
					String str = StringUtils.trimToNull(String.valueOf(extra));
					if (str != null) {
						sb.append("; ").append(str);
					}
				}
			}
		}
		sb.append(')');

		return sb.toString();
	}

	private static Locale getAppLocale(Context context) {
		Locale locale;
		try {
			locale = context.getResources().getConfiguration().locale;
		} catch (Exception e) {
			PrivateConst.COMMONS_CORE_LOG_OBJECT.warn(e);
			locale = Locale.getDefault();
		}
		return locale;
	}

	private static String getAppVersion(Context context) {
		String appVersion;
		try {
			appVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			PrivateConst.COMMONS_CORE_LOG_OBJECT.warn(e);
			// "1.0" is used only when the package lookup throws.
			appVersion = "1.0";
		}
		return appVersion;
	}

	private static String getOcc(Context context) {
		// This must be switched on before the first cached user agent is built, or the cached
		// value will never include occ.
		if(isUseOCC == false){
			return null;
		}
		
		String ocs = "NULL";
		try {
			TelephonyManager teleMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (teleMgr != null) {
				ocs = teleMgr.getSimCountryIso();
				// An empty ISO code, a missing TelephonyManager or any exception, including a null
				// ISO code, all produce the literal "NULL". The output is then "occ-NULL", not an
				// omitted segment.
				if (ocs.equals("")) {
					ocs = "NULL";
				}
			}
		} catch (Exception e) {
			ocs = "NULL";
		}
		return ocs;
	}

	private static SchemeRegistry newSchemeRegistry() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Every connection manager gets its own new registry, mapping http to port 80 and https to
		// port 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry
				.register(new Scheme("https", newSSLSocketFactory(), 443));
		return schemeRegistry;
	}

	private static SocketFactory newSSLSocketFactory() {
		return new FixedSSLSocketFactory();
	}

	/**
	 * HttpClientHelper 를 이용해서 UserAgent 중 OCC 정보를 포함하여 Http UserAgent 를 구성합니다.
	 * 기본값으로는 OCC 를 사용하지 않습니다.
	 * 해당 기능을 사용하시고자 하면, 반드시 관리자와 협의하셔야 합니다.
	 */
	public static void useOCC() {
		// This is a one-way switch with no way to turn it back off, and it only affects user
		// agents built after it is called.
		isUseOCC = true; 
	}
	
}
