/*
 * Describes the sticker table once as a static Table and wires every BaseTable hook to that
 * description. populate therefore creates the table with no indexes, and the empty
 * insertDefaultData leaves it without rows.
 */
package com.linecorp.bravo.storage.db.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.bravo.core.exception.SQLiteCheckedException;

public class StickerBasicTable extends BaseTable {

    public static final String TABLE_NAME = "sticker_basic_table";
    public static final Column ID = Column.builder("_id", Column.Type.LONG).primaryKey().build();
    public static final Column TAB_INDEX = Column.builder("tabId", Column.Type.LONG).build();
    public static final Column STICKER_ID = Column.builder("stickerId", Column.Type.TEXT).unique().build();
    public static final Column THUMB_URI = Column.builder("thumbURI", Column.Type.TEXT).unique().build();

    /**
     * Column order here sets the CREATE order and the getColumnName positions; no indexes are
     * added, so getCreateIndexSql yields an empty array.
     */
    public static final Table TableInfo = Table.builder(TABLE_NAME).addColumn(ID).addColumn(TAB_INDEX)
            .addColumn(STICKER_ID).addColumn(THUMB_URI).build();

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
     * Empty, so a version change leaves this table as it is.
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected void insertDefaultData(SQLiteDatabase db) throws SQLiteCheckedException {
    }
}
