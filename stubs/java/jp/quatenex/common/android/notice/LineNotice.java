/*
 * Stand-in for the notice service SDK (LAN), whose server can't be had here. A small working
 * replacement: it reads the service's answers (the app's latest version and store link, the new
 * post count of each board, the notices, the boards' pages) from a JSON document. The system
 * property "notice.document" names that document, as a path or a file:, http: or https: URL; by
 * default it is stubs/notice/notice.json. Every call reads the document anew on a background
 * thread and answers on the main thread. README.md shows the document's form.
 */
package jp.quatenex.common.android.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class LineNotice {

    public static final String DOCUMENT_PROPERTY = "notice.document";

    public static final String DEFAULT_DOCUMENT = "stubs/notice/notice.json";

    private static final String TAG = "LineNotice";

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "LineNotice");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /** Ids of the notices already shown or handed to the listener: each goes out once a process. */
    private static final Set<String> handedOn = Collections.synchronizedSet(new HashSet<String>());

    private static Context context;
    private static Handler mainHandler;
    private static LineNoticeListener listener;

    public static void init(Context context) {
        LineNotice.context = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void setNoticeListener(LineNoticeListener listener) {
        LineNotice.listener = listener;
    }

    /**
     * Every given number of minutes, hands each notice not handed on before to the listener.
     */
    public static void startNoticePolling(int minutes) {
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                JSONObject document = readDocument();
                if (document == null || listener == null) {
                    return;
                }
                for (final NotificationData notice : takeNewNotices(document)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onShowBanner(notice);
                        }
                    });
                }
            }
        }, minutes, minutes, TimeUnit.MINUTES);
    }

    /**
     * Answers the app info and the new post count of the configured board. The document is always
     * read anew, so forceRefresh changes nothing.
     */
    public static void getNotices(boolean forceRefresh, final LineNoticeCallback<UnifiedNotices> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                answer(readDocument(), callback);
            }
        });
    }

    /**
     * Shows the notices not handed on before in the notification activity, then answers the
     * callback, if one is given, as {@link #getNotices} does.
     */
    public static void showNotices(boolean forceRefresh, final LineNoticeCallback<UnifiedNotices> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject document = readDocument();
                if (document != null) {
                    List<NotificationData> notices = takeNewNotices(document);
                    if (!notices.isEmpty()) {
                        showInActivity(notices);
                    }
                }
                if (callback != null) {
                    answer(document, callback);
                }
            }
        });
    }

    /** Opens the board's page. */
    public static void showBoard(final String category) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject board = findBoard(readDocument(), category);
                openPage(board == null ? null : board.optString("url", null));
            }
        });
    }

    /** Opens the page of one document of the board, such as the terms of use. */
    public static void showBoardContent(final String category, final String documentId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject board = findBoard(readDocument(), category);
                JSONObject documents = board == null ? null : board.optJSONObject("documents");
                openPage(documents == null ? null : documents.optString(documentId, null));
            }
        });
    }

    /** Reads the document the setting names, or gives null when it can't be read or parsed. */
    static JSONObject readDocument() {
        String location = System.getProperty(DOCUMENT_PROPERTY, DEFAULT_DOCUMENT);
        if (LineNoticeConfig.isDebug()) {
            Log.d(TAG, "answers for " + LineNoticeConfig.describe() + " from " + location);
        }
        try {
            InputStream in = location.contains("://") ? new URL(location).openStream() : new FileInputStream(location);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "no notice answers from " + location, e);
            return null;
        }
    }

    private static void answer(JSONObject document, final LineNoticeCallback<UnifiedNotices> callback) {
        final UnifiedNotices notices = document == null ? null : toUnifiedNotices(document);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(notices != null,
                        notices == null ? null : new NoticeCallbackResult<UnifiedNotices>(notices));
            }
        });
    }

    private static UnifiedNotices toUnifiedNotices(JSONObject document) {
        UnifiedNotices notices = new UnifiedNotices();

        BoardInfo boardInfo = LineNoticeConfig.getBoardInfo();
        JSONObject board = findBoard(document, boardInfo == null ? null : boardInfo.category);
        notices.newCountResult = board != null && board.has("newCount");
        if (notices.newCountResult) {
            notices.newCount = new BoardNewCount(board.optInt("newCount"));
        }

        JSONObject appInfo = document.optJSONObject("appInfo");
        notices.appInfoResult = appInfo != null;
        if (appInfo != null) {
            notices.appInfo = new AppInfoData();
            notices.appInfo.version = appInfo.optString("version", null);
            notices.appInfo.marketAppLink = appInfo.optString("marketAppLink", null);
        } else {
            notices.appInfoError = new IllegalStateException("the notice document has no appInfo");
        }
        return notices;
    }

    private static JSONObject findBoard(JSONObject document, String category) {
        JSONObject boards = document == null ? null : document.optJSONObject("boards");
        return boards == null || category == null ? null : boards.optJSONObject(category);
    }

    private static List<NotificationData> takeNewNotices(JSONObject document) {
        List<NotificationData> fresh = new ArrayList<NotificationData>();
        JSONArray notices = document.optJSONArray("notices");
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (notice != null && handedOn.add(notice.optString("id"))) {
                fresh.add(new NotificationData(notice.optString("title"), notice.optString("body")));
            }
        }
        return fresh;
    }

    private static void showInActivity(List<NotificationData> notices) {
        Class<? extends Activity> activity = LineNoticeConfig.getNotificationActivity();
        String[] titles = new String[notices.size()];
        String[] bodies = new String[notices.size()];
        for (int i = 0; i < notices.size(); i++) {
            titles[i] = notices.get(i).title;
            bodies[i] = notices.get(i).body;
        }
        start(new Intent(context, activity != null ? activity : NoticeNotificationActivity.class)
                .putExtra(NoticeNotificationActivity.EXTRA_TITLES, titles)
                .putExtra(NoticeNotificationActivity.EXTRA_BODIES, bodies));
    }

    private static void openPage(String url) {
        if (url == null) {
            Log.w(TAG, "the notice document has no such page");
            return;
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }
}
