/*
 * Lets an object defer loading until doLazyLoad and expose its SQLite database.
 */
package com.linecorp.bravo.storage.db.common;

import android.database.sqlite.SQLiteDatabase;

public interface DBLazyLoadable {

    void doLazyLoad();

    SQLiteDatabase getDB();
}
