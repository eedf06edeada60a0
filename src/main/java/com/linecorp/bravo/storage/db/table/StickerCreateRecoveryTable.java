/*
 * Describes the SQLite table that holds one row per sticker being created: an auto key, the
 * sticker ID, hair and face shape names, three file names, a page index, a text timestamp and a
 * processing flag. The static Column constants are fed in order to the TableInfo builder. The
 * BaseTable overrides only forward to TableInfo for the table name and the create-table and
 * create-index SQL. The upgrade and default-data hooks are empty, so the table starts with no rows
 * and no migration runs when the database version changes.
 */
package com.linecorp.bravo.storage.db.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.storage.db.table.BaseTable.Column.Type;

public class StickerCreateRecoveryTable extends BaseTable {

    /**
     * Pairs a sticker ID with its timestamp. equals and hashCode both work on the toString form,
     * so two Info values match when their "stickerId_timestamp" strings match: stickerId "a" with
     * timestamp "1" gives "a_1".
     */
    public static class Info {
        public String stickerId;
        public String timestamp;

        @Override
        public boolean equals(Object o) {
            // Null fields still compare, because string concatenation renders null as "null":
            // (null, "5") and ("null", "5") both become "null_5" and are equal.
            return o != null && o instanceof Info ? this.toString().equals(o.toString()) : false;
        }

        @Override
        public int hashCode() {
            // Built from the same string as equals, so equal Info values hash alike and can serve
            // as HashMap or HashSet keys.
            return this.toString().hashCode();
        }

        @Override
        public String toString() {
            return stickerId + "_" + timestamp;
        }
    }

    public static final String TABLE_NAME = "sticker_create_recovery_table";

    public static final Column ID = Column.builder("_id", Type.LONG).primaryKey().build();
    // スタンプID
    public static final Column STICKER_ID = Column.builder("stickerId", Type.TEXT).build();
    // 前髪シェイプネーム
    public static final Column HAIR_SHAPE_NAME = Column.builder("hairShapeName", Type.TEXT).build();
    // 顔シェイプネーム
    public static final Column FACE_SHAPE_NAME = Column.builder("faceShapeName", Type.TEXT).build();
    // 確認画像のFileName
    public static final Column CONFIRM_FILE_NAME = Column.builder("confirmFileName", Type.TEXT).build();
    // 原本画像FileName
    public static final Column ORIGINAL_FILE_NAME = Column.builder("originalFileName", Type.TEXT).build();
    // 顔データのファイル名, 存在しない場合は空
    public static final Column FACE_INFO_FILE_NAME = Column.builder("faceInfoFileName", Type.TEXT).build();
    // 作成された場所（スタンプ編集画面) StickerDiaryEditActivity.PageIndex
    public static final Column PAGE_INDEX = Column.builder("pageIndex", Type.INTEGER).build();
    // 追加された時間（もしくは最後に変更された時間）
    public static final Column TIMESTAMP = Column.builder("timestamp", Type.TEXT).build();
    // 変換まで済んでいるかどうか. 前髪 → スタンプ画像変換待ちはFalseになる.
    public static final Column IS_PROCESSING = Column.builder("isProcessing", Type.BOOLEAN).build();

    /**
     * Each column is declared only as a constant, so it reaches the table's SQL only through an
     * addColumn call here.
     */
    public static final Table TableInfo = Table.builder(TABLE_NAME) //
            .addColumn(ID) //
            .addColumn(STICKER_ID) //
            .addColumn(HAIR_SHAPE_NAME) //
            .addColumn(FACE_SHAPE_NAME) //
            .addColumn(CONFIRM_FILE_NAME) //
            .addColumn(ORIGINAL_FILE_NAME) //
            .addColumn(FACE_INFO_FILE_NAME) //
            .addColumn(PAGE_INDEX) //
            .addColumn(TIMESTAMP) //
            .addColumn(IS_PROCESSING) //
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
     * Does nothing on a version change, so a column added or changed above needs migration code
     * here before existing databases see it.
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected void insertDefaultData(SQLiteDatabase db) throws SQLiteCheckedException {
    }

}
