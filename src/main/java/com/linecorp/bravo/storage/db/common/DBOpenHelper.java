/*
 * Opens the app's SQLite database and creates its tables through PopulatableTable instances, each
 * step run inside a transaction. onCreate and onUpgrade both send the previous version to
 * createOrUpgradeTables, which decides which tables to populate. A create failure is rethrown as a
 * SQLException, but an upgrade failure is only logged. Static helpers wrap insert, update and
 * delete.
 */
package com.linecorp.bravo.storage.db.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.storage.db.table.StickerBasicTable;
import com.linecorp.bravo.storage.db.table.StickerCreateRecoveryTable;
import com.linecorp.bravo.storage.db.table.StickerDetailStaticTable;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class DBOpenHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "bravo.db";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the version stored on the
     * device.
     */
    static final int DB_VERSION = 100;

    // onCreate 시 createOrUpgradeTables에 넘기는 이전 버전 값
    static final int OLD_DB_VERSION_FROM_CREATE = -1;

    private static final LogObject LOG = new LogObject(DBLogTag.TAG);

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (AppConfig.isDebug()) LOG.info("DBOpenHelper.onCreate");

        // All table creation goes into one transaction, so a failure partway leaves none of the
        // tables behind.
        db.beginTransaction();

        try {
            createOrUpgradeTables(db, OLD_DB_VERSION_FROM_CREATE);
            db.setTransactionSuccessful();
        } catch (SQLiteCheckedException e) {
            LOG.warn(e.getMessage(), e);
            // Opening the database fails, rather than handing it out without its tables.
            throw new SQLException(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

        // A non-increasing version pair is ignored, so nothing is touched.
        if (oldVersion >= newVersion) {
            return;
        }

        if (AppConfig.isDebug())
            LOG.info("DBOpenHelper.onUpgrade oldVersion = " + oldVersion + ", newVersion = " + newVersion);

        db.beginTransaction();

        try {
            // Passing the stored version lets createOrUpgradeTables skip steps the device has
            // already applied.
            createOrUpgradeTables(db, oldVersion);
            db.setTransactionSuccessful();
        } catch (SQLiteCheckedException e) {
            // The error is only logged, and opening continues. Because setTransactionSuccessful
            // was never reached, this transaction's changes roll back.
            LOG.warn(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    private void createOrUpgradeTables(final SQLiteDatabase db, int oldVersion) throws SQLiteCheckedException {

        // Only the create path (-1) or a stored version of 0 meets this test. Example: onCreate
        // passes -1, so all three tables are populated, while an upgrade from 50 to 100 skips the
        // block and creates nothing.
        if (oldVersion < 1) {
            PopulatableTable[] populatableTables = new PopulatableTable[]{
                    new StickerBasicTable(),
                    new StickerDetailStaticTable(),
                    new StickerCreateRecoveryTable()
            };
            populateTables(db, populatableTables);
        }
    }

    private void populateTables(final SQLiteDatabase db, final PopulatableTable[] populatableTables) throws SQLiteCheckedException {

        // Tables are populated in array order. The first populate that throws stops the loop, and
        // the caller's transaction is then not marked successful.
        for (PopulatableTable populatableTable : populatableTables) {
            if (AppConfig.isDebug()) LOG.debug("DBOpenHelper.populateTable " + populatableTable);
            populatableTable.populate(db);
        }
    }

    /**
     * insert 수행용 메소드
     *
     * @throws SQLiteCheckedException insert 실패 시
     */
    public static long insert(final SQLiteDatabase sqLiteDatabase, final String table, final String nullColumnHack, final ContentValues values)
            throws SQLiteCheckedException {

        try {
            // insertOrThrow returns the new row ID. Its SQLException is turned into the checked
            // SQLiteCheckedException, with only the message passed on.
            return sqLiteDatabase.insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            throw new SQLiteCheckedException(e.getMessage());
        }
    }

    public static int update(final SQLiteDatabase sqLiteDatabase, String table, ContentValues values, String whereClause,
                             String[] whereArgs) {


        // Returns the count of rows changed. Unlike insert, errors here are not wrapped.
        return sqLiteDatabase.update(table, values, whereClause, whereArgs);
    }


    public static int delete(final SQLiteDatabase sqLiteDatabase, String table, String whereClause, String[] whereArgs) {


        // Returns the count of rows deleted. Passing a null whereClause deletes every row.
        return sqLiteDatabase.delete(table, whereClause, whereArgs);
    }
}
