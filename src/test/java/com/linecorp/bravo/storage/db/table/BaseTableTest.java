/*
 * Checks BaseTable's helpers through StickerBasicTable: the CREATE statement built from its column
 * definitions, and the insert, update, delete and query builders run against an in-memory
 * database.
 */
package com.linecorp.bravo.storage.db.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseTableTest {

    @Test
    public void createSqlMarksKeyAndUniqueColumns() {
        // Columns appear in declaration order, joined by commas with no spaces; _id is the key,
        // and both stickerId and thumbURI are UNIQUE.
        assertEquals("create table sticker_basic_table (_id INTEGER PRIMARY KEY,tabId INTEGER,"
                + "stickerId TEXT UNIQUE,thumbURI TEXT UNIQUE)", StickerBasicTable.TableInfo.getCreateTableSql());
    }

    @Test
    public void buildersInsertQueryUpdateAndDeleteRows() throws Exception {
        // A null path gives an in-memory database, so this test touches neither DBContainer nor
        // any file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        BaseTable.Table table = StickerBasicTable.TableInfo;
        db.execSQL(table.getCreateTableSql());
        table.insertBuilder(db).addValue(StickerBasicTable.TAB_INDEX, 1L)
                .addValue(StickerBasicTable.STICKER_ID, "a").addValue(StickerBasicTable.THUMB_URI, "a.png").execute();
        table.insertBuilder(db).addValue(StickerBasicTable.TAB_INDEX, 2L)
                .addValue(StickerBasicTable.STICKER_ID, "b").addValue(StickerBasicTable.THUMB_URI, "b.png").execute();

        // execute returns the number of rows changed; the selection fragment holds a placeholder
        // that "b" fills, so exactly one row matches.
        assertEquals(1, table.updateBuilder(db).addValue(StickerBasicTable.THUMB_URI, "b2.png")
                .whereClause(StickerBasicTable.STICKER_ID.getSelectionSqlFragment(), "b").execute());
        assertEquals(1, table.deleteBuilder(db)
                .whereClause(StickerBasicTable.STICKER_ID.getSelectionSqlFragment(), "a").execute());

        // With row a deleted, only b is left; ordering by _id descending with limit 1 would still
        // pick the latest row if more remained.
        Cursor cursor = table.queryBuilder(db).addColumn(StickerBasicTable.TAB_INDEX)
                .addColumn(StickerBasicTable.THUMB_URI).orderBy(StickerBasicTable.ID.getOrderDescSqlFragment())
                .limit(1).execute();
        assertTrue(cursor.moveToFirst());
        // The column helper reads tabId as 2, and thumbURI read by name shows that the update took
        // effect.
        assertEquals(2, StickerBasicTable.TAB_INDEX.getInt(cursor));
        assertEquals("b2.png", cursor.getString(cursor.getColumnIndex("thumbURI")));
        assertFalse(cursor.moveToNext());
        cursor.close();
    }
}
