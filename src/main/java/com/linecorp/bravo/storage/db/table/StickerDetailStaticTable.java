/*
 * Declares the SQLite table for per-sticker detail stored as JSON text, keyed by an auto ID and
 * linked to a basic-table row ID and a sticker ID. Both link columns are marked unique. As in the
 * other table classes, the BaseTable overrides return what the built TableInfo produces, and the
 * upgrade and default-data hooks do nothing.
 */
package com.linecorp.bravo.storage.db.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.storage.db.table.BaseTable.Column.Type;

public class StickerDetailStaticTable extends BaseTable {

    public static final String TABLE_NAME = "sticker_detail_static_table";

    public static final Column ID = Column.builder("_id", Type.LONG).primaryKey().build();
    /**
     * Both link columns are built with unique(), so each basic-table row and each sticker ID is
     * meant to appear in at most one detail row.
     */
    public static final Column BASIC_TABLE_ID = Column.builder("basicTableId", Type.LONG).unique().build();
    public static final Column STICKER_ID = Column.builder("stickerId", Type.TEXT).unique().build();

    // 顔の位置データ等を記録。
    public static final Column FACE_DATA_JSON = Column.builder("faceDataJson", Type.TEXT).build();

    /**
     * General JSON payload, kept separate from faceDataJson above.
     */
    public static final Column JSON = Column.builder("json", Type.TEXT).build();

    public static final Table TableInfo = Table.builder(TABLE_NAME) //
            .addColumn(ID) //
            .addColumn(BASIC_TABLE_ID) //
            .addColumn(STICKER_ID) //
            .addColumn(FACE_DATA_JSON) //
            .addColumn(JSON) //
            .build();

    @Override
    public final String getTableName() {
        return TableInfo.getTableName();
    }

    @Override
    public final String getCreateTableSql() {
        return TableInfo.getCreateTableSql();
    }

    @Override
    public String[] getCreateIndexSql() {
        return TableInfo.getCreateIndexSql();
    }

    /**
     * Empty, so schema changes here are not applied to databases that already exist.
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected void insertDefaultData(SQLiteDatabase db) throws SQLiteCheckedException {
    }

    /**
     * Returns the table name itself, so logging this table prints "sticker_detail_static_table".
     */
    @Override
    public String toString() {
        return TABLE_NAME;
    }
}
