/*
 * A table that creates its own structure in a given database, throwing a checked exception on
 * failure.
 */
package com.linecorp.bravo.storage.db.common;

import android.database.sqlite.SQLiteDatabase;

import com.linecorp.bravo.core.exception.SQLiteCheckedException;

public interface PopulatableTable {

    void populate(final SQLiteDatabase db) throws SQLiteCheckedException;
}
