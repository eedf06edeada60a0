/*
 * Static entry point that holds the application context, an EventFactory and a SessionFactory, all
 * set together by init and read without locking by the other methods. Callers must call init
 * first; before that the getters return null, and the event and LCS methods pass a null session,
 * factory or context into EventCollector. Click events are built through EventFactory.newEvent and
 * handed, with the current Session, to EventCollector; LCS and app-start calls pass the context,
 * session and factory. Calling init again replaces all three, and later calls get sessions from
 * the new factory.
 */
package jp.quatenex.android.commons.nstat;

import android.app.Application;
import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;

/**
 * nStatを取得するファクトリクラス<br/>
 * 
 * ＜使い方＞
 * <pre>{@code 
 * // （1）最初にinitメソッドを実行すること。
 * //   nstatVerはnStatのバージョンを数値で指定すること。
 * NstatFactory.init(getApplicationContext(), pageType, 1);
 * 
 * // （2）clickボタン等の対象実装箇所でEvent送信を行う。
 * NstatFactory.click(areaCode, itemCode);
 * 
 * // （3）LCSイベントの送信を要したいタイミングで、LCSイベントを送信実行する。
 * NstatFactory.sendLCS();
 * }</pre> 
 *
 */
@ThreadSafe
public final class NstatFactory {

    /**
     * Written only inside init under the class lock; volatile so threads that read them without
     * the lock see the latest assignment.
     */
    private static volatile EventFactory eventFactory;
    private static volatile SessionFactory sessionFactory;
    private static volatile Context appContext;

    /**
     * コンストラクタ
     */
    private NstatFactory() {
        // static
    }

    /**
     * アプリを起動することを意味して、LCSを送信する。<br/>
     */
    public static void appStart() {
        // Passes true for the send-LCS flag; appStartWithoutSendingLCS differs only in passing
        // false.
        EventCollector.appStart(appContext, getSession(), getEventFactory(), true);
    }

    /**
     * LCSを送信する。<br/>
     */
    public static void sendLCS() {
        EventCollector.sendLCS(appContext, getSession(), getEventFactory());
    }

    /**
     * LCSを送信せずに、アプリの起動を通知する。<br/>
     * 
     */
    public static void appStartWithoutSendingLCS() {
        EventCollector.appStart(appContext, getSession(), getEventFactory(), false);
    }

    /**
     * ボタンが押下されたことを意味するnStatイベントを送信する。
     *
     * @param areaCode AreaCode
     * @param itemCode ItemCode
     */
    public static void click(String areaCode, String itemCode) {
        // Delegates with a null docId.
        click(areaCode, itemCode, null);
    }

    /**
     * ボタンが押下されたことを意味するnStatイベントを送信する。
     *
     * @param areaCode AreaCode
     * @param itemCode ItemCode
     * @param docId             docId
     */
    public static void click(String areaCode, String itemCode, String docId) {
        // Before init, newEvent returns null, and that null is passed on to EventCollector
        // together with a null session.
        EventCollector.click(getSession(), newEvent(areaCode, itemCode, docId));
    }

    /**
     * NstatEventFactoryの用意を行う。<br/>
     * appIdForUserAgentはUser-Agentを構成する際に使用するappID<br/>
     * nstatVerはnStatのバージョンを数値で指定すること。<br/>
     *<br/>
     * @param context アプリケーションコンテキスト
     * @param pageType ユーザカウント等で、集計単位となるURLの指定（LCSのu=）。
     * @param appId    art= に使用するappId。任意の文字列。
     * @param appIdForUserAgent User-Agentに使用するAppId。
     * @param nstatVer nStatVersion。
     * @throws IllegalArgumentException 引数に問題（nullや空）がある場合は例外をなげる。
     * 
     */
    public static void init(Context context, String pageType, String appId, String appIdForUserAgent, int nstatVer)
                                                                throws IllegalArgumentException {
        // Only the context and the three strings are checked; nstatVer is accepted as any int,
        // including zero or negative, and appears only in the error message.
        if (context == null
            || StringUtils.isEmpty(pageType) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(appIdForUserAgent)) {
            String message = new StringBuilder(64).append("context=")
                                                  .append(context)
                                                  .append(", pageType=")
                                                  .append(pageType)
                                                  .append(", appId=")
                                                  .append(appId)
                                                  .append(", appIdForUserAgent=")
                                                  .append(appIdForUserAgent)
                                                  .append(", nStatVer=")
                                                  .append(nstatVer)
                                                  .toString();
            throw new IllegalArgumentException(message);
        }

        // Locking the class keeps two concurrent init calls from mixing their context and
        // factories; readers do not take this lock.
        synchronized (NstatFactory.class) {
            // An Application is kept as is; any other context, such as an Activity, is replaced by
            // its application context, so the static field does not retain the Activity.
            appContext = (context instanceof Application ? context : context.getApplicationContext());
            // EventCollector receives the same application context before the factories are
            // replaced.
            EventCollector.setContext(appContext);
            eventFactory = new EventFactory(pageType);
            sessionFactory = new SessionFactoryImpl(appContext, appId, appIdForUserAgent, nstatVer);
        }
    }

    /**
     * NstatEventFactoryの用意を行う。<br/>
     * pageTypeをappId、appIdForUserAgentとしても使用する。<br/>
     * 
     * @param context アプリケーションコンテキスト
     * @param pageType ユーザカウント等で、集計単位となるURLの指定（LCSのu=）。
     * @param nstatVer nStatVersion。
     * @throws IllegalArgumentException 引数に問題（nullや空）がある場合は例外をなげる。
     * 
     */
    public static void init(Context context, String pageType, int nstatVer) throws IllegalArgumentException {
        // pageType also fills appId and appIdForUserAgent, so a single empty pageType fails
        // validation for all three.
        init(context, pageType, pageType, pageType, nstatVer);
    }

    /**
     * NstatEventFactoryを取得するメソッド
     * @return NstatEventFactory 本ファクトリの現在の状態によってnullを返す可能性もある。
     */
    public static EventFactory getEventFactory() {
        return eventFactory;
    }

    /**
     * Eventの作成を行うメソッド<br/>
     * 
     * @param areaCode AreaCode
     * @param itemCode ItemCode
     * @return  Event 本ファクトリの現在の状態によってnullを返す可能性もある。
     */
    public static Event newEvent(String areaCode, String itemCode) {
        return newEvent(areaCode, itemCode, null);
    }

    /**
     * Eventの作成を行うメソッド<br/>
     * 
     * @param areaCode AreaCode
     * @param itemCode ItemCode
     * @param docId             docId
     * @return  Event 本ファクトリの現在の状態によってnullを返す可能性もある。
     */
    public static Event newEvent(String areaCode, String itemCode, String docId) {
        // Returns null only while init has not yet run.
        if (eventFactory == null) {
            return null;
        } else {
            return eventFactory.newEvent(areaCode, itemCode, docId);
        }
    }

    /**
     * SessionFactoryを取得するメソッド
     * @return  SessionFactory 本ファクトリの現在の状態によってnullを返す可能性もある。
     */
    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Sessionを取得するメソッド
     * @return  Session 本ファクトリの現在の状態によってnullを返す可能性もある。
     */
    public static Session getSession() {
        // Each call asks the factory, which for SessionFactoryImpl may replace an expired session,
        // so two calls can return different Session objects.
        return (sessionFactory == null ? null : sessionFactory.getSession());
    }

    /**
     * 国コードの取得を行う。<br/>
     * 
     * @param context
     * @return boolean セッションが存在しない場合はfalse
     */
    public static boolean useOCC(Context context) {
        // Fetching the session here can itself start a new session if the old one expired; the
        // country code is then stored on that session only.
        Session session = getSession();
        if (session != null) {
            // Overwrites any country code read earlier for this session.
            session.useOCC(context);
            return true;
        } else {
            return false;
        }
    }
}
