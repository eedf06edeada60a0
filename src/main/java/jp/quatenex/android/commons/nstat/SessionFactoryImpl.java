/*
 * Hands out one shared Session per time window: getSession creates a TimeoutSessionImpl on first
 * use and whenever the current session's checkAndUpdate reports false, and otherwise returns the
 * existing one. Because getSession is synchronized, two threads never replace the session at the
 * same time.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * Sessionの生成と、生成されたセッションの管理を行うファクトリクラス<br/>
 * TimeOut時間は30分とする。<br/>
 *
 */
@ThreadSafe
public class SessionFactoryImpl implements SessionFactory {

    /** セッションが存続する最大の時間<br/>
     *  この存続期間を超えた場合はセッションを新しいものへ更新する。<br/>
     *  30 * 60 * 1000 = 1,800,000 ms.
     */
    public static final long TIMEOUT = 30 * 60 * 1000;

    public static final int DEFAULT_NSTAT_VER = 1;

    protected final Context context;
    protected final String appId;
    protected final String appIdForUserAgent;
    protected final int nStatVer;
    protected volatile TimeoutSession session;

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     */
    public SessionFactoryImpl(Context context, String appId, String appIdForUserAgent, int nStatVer) {
        // Keeps only the application context, which every session built later is constructed from.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appIdForUserAgent = appIdForUserAgent;
        this.nStatVer = nStatVer;
    }

    @Override
    public synchronized Session getSession() {
        // checkAndUpdate is evaluated only when a session exists; a false result triggers a fresh
        // session with a newly generated sessionId.
        if (session == null || (! session.checkAndUpdate())) {
            session = new TimeoutSessionImpl();
        }
        return session;
    }

    /**
     * An inner class, so its overrides can read the outer factory's final fields; those are set in
     * the factory constructor, so they are ready when the Session constructor calls the overrides.
     */
    private class TimeoutSessionImpl extends TimeoutSession {

        protected TimeoutSessionImpl() {
            super(SessionFactoryImpl.this.context);
        }

        @Override
        protected long timeout() {
            return TIMEOUT;
        }

        @Override
        protected String appId(Context context) {
            return SessionFactoryImpl.this.appId;
        }

        @Override
        protected int nstatVersion(Context context) {
            return SessionFactoryImpl.this.nStatVer;
        }

        @Override
        protected String appIdForUserAgent(Context context) {
            return SessionFactoryImpl.this.appIdForUserAgent;
        }
    }
}
