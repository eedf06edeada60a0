/*
 * Captures device, OS, locale and application identifiers once at construction and exposes them as
 * public final fields for log events and the LCS User-Agent. Subclasses supply appId and
 * nstatVersion; appIdForUserAgent, userId, sessionId and appVersion have overridable defaults. The
 * constructor calls these overridable methods, so an override runs before the subclass's own
 * instance fields are initialised and must not depend on them. The SIM country code is the one
 * value set later, and only when useOCC is called.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.annotation.Immutable;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.Base64Utils;

/**
 * セッションを表すクラス。ログの1通ごとに作成するのではなく、同じアプリセッション中は共用する。<br/>
 * 全てログに送信するものなので機密情報は含まないこと。<br/>
 */
@Immutable
public abstract class Session {
    protected static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;

    public final String osName = "Android";
    /**
     * Stays null until useOCC runs, so getOCC and toString report null until then.
     */
    private String occ = null;
    public final String deviceName;
    public final String osVer;
    public final String buildId;
    public final Locale locale;

    /**
     * ログに出力されるユーザID。
     */
    public final String userId;
    public final String sessionId;
    public final String appId;
    public final String appIdForUserAgent;
    public final String appVer;
    public final int nstatVer;

    protected Session(Context context) {
        deviceName = Build.MODEL;
        osVer = Build.VERSION.RELEASE;
        buildId = Build.ID;
        locale = context.getResources().getConfiguration().locale;
        userId = userId(context);
        sessionId = sessionId(context);
        appId = appId(context);
        appIdForUserAgent = appIdForUserAgent(context);
        appVer = appVersion(context);
        nstatVer = nstatVersion(context);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256)
        .append(Session.class.getSimpleName()).append('{')
        .append("deviceName").append('=').append(deviceName)
        .append(",osName").append('=').append(osName)
        .append(",osVer").append('=').append(osVer)
        .append(",buildId").append('=').append(buildId)
        .append(",occ").append('=').append(occ)
        .append(",locale").append('=').append(locale)
        .append(",userId").append('=').append(userId)
        .append(",sessionId").append('=').append(sessionId)
        .append(",appId").append('=').append(appId)
        .append(",appIdForUserAgent").append('=').append(appIdForUserAgent)
        .append(",appVer").append('=').append(appVer)
        .append(",nstatVer").append('=').append(nstatVer)
        .append('}');
        return sb.toString();
    }

    protected String occ(Context context) {
        try {
            TelephonyManager teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(teleMgr != null) {
                String result = teleMgr.getSimCountryIso();

                // An empty ISO code is reported as the literal "NULL", the same value returned
                // when the service is missing or any call here throws.
                if (result.equals("")) {
                    result = "NULL";
                }
                return result;
            }
        } catch(Exception e) {
            // ignore
        }
        return "NULL";
    }

    protected abstract String appId(Context context);
    protected abstract int nstatVersion(Context context);
    protected String appIdForUserAgent(Context context) {
        return appId(context);
    }

    /**
     * アプリのバージョン名を取得する。<br/>
     * 取得できない場合は"1.0"を返す。
     */
    protected String appVersion(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            log.warn(e);
            versionName = "1.0";
        }
        return versionName;
    }

    /**
     * ValueStoreに保存されたユーザIDを取得するメソッド。<br/>
     */
    protected String userId(Context context) {
        return ValueStore.getId(context);
    }

    protected String sessionId(Context context) {
        // Encodes the decimal digits of the current time in milliseconds, so two sessions created
        // within the same millisecond share an id.
        return Base64Utils.encode(String.valueOf(System.currentTimeMillis()));
    }

    public String getOCC(){
        return occ;
    }

    public void useOCC(Context context)
    {
        // Re-reads the SIM on every call; the latest result replaces the earlier one.
        occ = occ(context);
    }
}
