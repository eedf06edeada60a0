package com.linecorp.bravo.storage.db.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A handle on the app's database. All containers share one DBOpenHelper and so one open
 * SQLiteDatabase, whose transactions are serialized across threads. A container opens the
 * database on its first doLazyLoad; the database is closed when the last container that opened it
 * is closed. close is safe on a container that never loaded and when called twice.
 */
public class DBContainer implements DBLazyLoadable {

    private static Context context;
    private static DBOpenHelper helper;
    private static int openCount = 0;

    private SQLiteDatabase db;

    public static synchronized void setContext(Context context) {
        DBContainer.context = context;
        helper = null;
        openCount = 0;
    }

    @Override
    public void doLazyLoad() {
        synchronized (DBContainer.class) {
            if (db == null) {
                if (helper == null) {
                    helper = new DBOpenHelper(context);
                }
                db = helper.getWritableDatabase();
                openCount++;
            }
        }
    }

    @Override
    public SQLiteDatabase getDB() {
        return db;
    }

    public void close() {
        synchronized (DBContainer.class) {
            if (db != null) {
                db = null;
                openCount--;
                if (openCount == 0) {
                    helper.close();
                }
            }
        }
    }
}
