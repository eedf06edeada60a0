/*
 * Stores each sticker as two linked rows, using Gson for the JSON columns. A basic row holds the
 * tab index, sticker id and thumbnail URI. A detail row, keyed by the basic row's id, holds the
 * whole StickerItemData as JSON and its face data list as a second JSON column. insert creates the
 * pair and update rewrites both halves inside one transaction. The readers either scan one table,
 * or, in getItemList, walk basic rows newest first and fetch each row's detail row to build merged
 * models. Every call goes through the writable database supplied by BaseDao.
 */
package com.linecorp.bravo.storage.db.dao;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.model.StickerItemFaceData;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.table.BaseTable;
import com.linecorp.bravo.storage.db.table.StickerBasicTable;
import com.linecorp.bravo.storage.db.table.StickerDetailStaticTable;

import java.util.ArrayList;
import java.util.List;

// STICKER情報を管理する為のDAO.
public class StickerDao450 extends BaseDao {
    
    public StickerDao450(DBContainer container) {
        super(container);
    }
    
    @Override
    protected BaseTable.Table getTableInfo() {
        return null;
    }
    
    /**
     * 初期状態でDBにデータを挿入する.
     * @throws SQLiteCheckedException
     */
    public void insert(long tabIndex, StickerCoreData sticker) throws SQLiteCheckedException {
        // The basic row is written first because the id returned by execute becomes the detail
        // row's BASIC_TABLE_ID, which update and getItemList later use to find the detail row. The
        // two inserts are not wrapped in a transaction.
        long insertedId = StickerBasicTable.TableInfo.insertBuilder(getWritableDB())
                .addValue(StickerBasicTable.TAB_INDEX, tabIndex)
                .addValue(StickerBasicTable.STICKER_ID, sticker.stickerId)
                .addValue(StickerBasicTable.THUMB_URI, sticker.getThumbnailImageUrl())
                .execute();
        
        // The detail row starts with an empty face list, stored as the JSON "[]", and a
        // StickerItemData built only from the thumbnail URL, so later JSON reads always find
        // parseable text.
        Gson gson = new Gson();
        StickerDetailStaticTable.TableInfo.insertBuilder(getWritableDB())
                .addValue(StickerDetailStaticTable.BASIC_TABLE_ID, insertedId)
                .addValue(StickerDetailStaticTable.STICKER_ID, sticker.stickerId)
                .addValue(StickerDetailStaticTable.FACE_DATA_JSON, gson.toJson(new ArrayList<StickerItemFaceData>()))
                .addValue(StickerDetailStaticTable.JSON, gson.toJson(new StickerItemData(sticker.getThumbnailImageUrl())))
                .execute();
    }
    
    /**
     * Basicテーブルから全項目を選択するクエリ.
     * @return Cursor
     * @throws SQLiteCheckedException
     */
    public Cursor selectAllFromBasicTable() throws SQLiteCheckedException {
        // Returns an open cursor over every column and row of the basic table; the caller must
        // close it.
        return createQueryBuilderWithAllColumns(getWritableDB(), StickerBasicTable.TableInfo).execute();
    }
    
    /**
     * 指定ページのStickerのBasic情報を取得する(-1の場合は全件).
     * @param pageId
     * @return Cursor
     * @throws SQLiteCheckedException
     */
    public Cursor selectPageStickers(int pageId) throws SQLiteCheckedException {
        BaseTable.Table.QueryBuilder builder = StickerBasicTable.TableInfo.queryBuilder(getWritableDB())
                .addColumn(StickerBasicTable.STICKER_ID)
                .addColumn(StickerBasicTable.THUMB_URI);
        
        // -1 is the sentinel for no filter: every basic row is returned. Any other value, e.g. 3,
        // adds a TAB_INDEX selection bound to the string "3".
        if (pageId != -1) {
            builder = builder.selection(StickerBasicTable.TAB_INDEX.getSelectionSqlFragment(), String.valueOf(pageId));
        }
        return builder.execute();
    }
    
    /**
     * 単一StickerPageを取得する.
     * @param pageId
     * @return List<StickerCoreData>
     */
    public List<StickerCoreData> getPageStickers(final int pageId) {
        final List<StickerCoreData> pageStickerList = new ArrayList<StickerCoreData>();
        // Try-with-resources closes the cursor. If the query throws, the error is logged and the
        // list, still empty at that point, is returned instead of propagating.
        try (Cursor cursor = selectPageStickers(pageId)) {
            if (cursor.moveToFirst()) {
                do {
                    final String stickerId = StickerBasicTable.STICKER_ID.getString(cursor);
                    final String thumbUri = StickerBasicTable.THUMB_URI.getString(cursor);
                    StickerCoreData data = new StickerCoreData(stickerId, thumbUri);
                    pageStickerList.add(data);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteCheckedException e) {
            LOG.error(e.getMessage(), e);
        }
        return pageStickerList;
    }
    
    /**
     * 全StickerのDetail情報を取得する.
     * 
     * @return List<StickerItemData>
     */
    public List<StickerItemData> getAllStickerItemDataList() {
        final List<StickerItemData> stickerItemDataList = new ArrayList<StickerItemData>();
        try (Cursor cursor = StickerDetailStaticTable.TableInfo.queryBuilder(getWritableDB())
                .addColumn(StickerDetailStaticTable.JSON).execute()) {
            Gson gson = new Gson();
            // A fresh cursor sits before the first row, so moveToNext alone visits every row. Only
            // the JSON column is read, so the face data column is not merged into these models.
            while (cursor.moveToNext()) {
                String json = StickerDetailStaticTable.JSON.getString(cursor);
                StickerItemData stickerItemData = gson.fromJson(json, new TypeToken<StickerItemData>() { }.getType());
                stickerItemDataList.add(stickerItemData);
            }
        } catch (SQLiteCheckedException e) {
            LOG.error(e.getMessage(), e);
        }
        return stickerItemDataList;
    }
    
    /**
     * 元サムネイルイメージURLを取得.
     * 
     * @param stickerId
     * @return 元サムネイルイメージURL
     */
    public String getOrgThumbUri(String stickerId) {
        Cursor cursor = null;
        String url = null;
        try {
            // Table and column names are formatted into the SQL text, but the sticker id is passed
            // as a bound argument. Only the first matching detail row is used, and null is
            // returned when none matches.
            String sql = String.format("SELECT %s FROM %s WHERE %s=?", StickerDetailStaticTable.JSON.getColumnName(),
                    StickerDetailStaticTable.TABLE_NAME, StickerDetailStaticTable.STICKER_ID.getColumnName());
            cursor = getWritableDB().rawQuery(sql, new String[] { String.valueOf(stickerId) });
            Gson gson = new Gson();
            if (cursor.moveToNext()) {
                String json = StickerDetailStaticTable.JSON.getString(cursor);
                StickerItemData stickerItemData = gson.fromJson(json, new TypeToken<StickerItemData>() { }.getType());
                url = stickerItemData.orgThumbUri;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return url;
    }
    
    /**
     * 
     * 単一stickerを更新する.
     * 
     * @param stickerId
     * @param saveInfo
     */
    public void update(final String stickerId, final StickerItemData saveInfo) {
        // Both updates run in one transaction. If either throws SQLiteCheckedException,
        // setTransactionSuccessful is skipped, so endTransaction rolls back both tables and the
        // error is only logged.
        getWritableDB().beginTransaction();
        try {
            // BasicTableのIDを求める
            final long basicTableId = getOneRowInLongType(
                    StickerBasicTable.TableInfo.queryBuilder(getWritableDB())
                    .addColumn(StickerBasicTable.ID)
                    .selection(StickerBasicTable.STICKER_ID.getSelectionSqlFragment(), stickerId), StickerBasicTable.ID);
            StickerBasicTable.TableInfo.updateBuilder(getWritableDB())
                    .addValue(StickerBasicTable.THUMB_URI, saveInfo.thumbSquaredPngURI)
                    .whereClause(StickerBasicTable.ID.getSelectionSqlFragment(), String.valueOf(basicTableId))
                    .execute();
            final Gson gson = new Gson();
            // The face list is written twice: on its own in FACE_DATA_JSON and again inside the
            // full JSON of saveInfo. populateItemDetailData overwrites the embedded copy with the
            // separate column when reading.
            StickerDetailStaticTable.TableInfo.updateBuilder(getWritableDB())
                    .addValue(StickerDetailStaticTable.FACE_DATA_JSON, gson.toJson(saveInfo.faceDataList))
                    .addValue(StickerDetailStaticTable.JSON, gson.toJson(saveInfo))
                    .whereClause(StickerDetailStaticTable.BASIC_TABLE_ID.getSelectionSqlFragment(), String.valueOf(basicTableId))
                    .execute();
            getWritableDB().setTransactionSuccessful();
        } catch (SQLiteCheckedException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            getWritableDB().endTransaction();
        }
    }
    
    /**
     * 新しい順にSticker情報を最大件数まで取得する.
     * @return List<StickerItemData>
     */
    public List<StickerItemData> getItemList (int stickerCnt) {
        List<StickerItemData> stickerItemData = new ArrayList<StickerItemData>();
        Cursor basicTableCursor = null;
        try {
            // Ordering by ID descending returns the most recently inserted stickers first.
            basicTableCursor = StickerBasicTable.TableInfo.queryBuilder(getWritableDB())
                    .orderBy(StickerBasicTable.ID.getOrderDescSqlFragment())
                    .execute();
            if (basicTableCursor.moveToFirst()) {
                int cnt = 0;
                do {
                    // The basic columns give a fresh model with the sticker id and thumbnail URI,
                    // which populateItemDetailData later copies over the values parsed from JSON.
                    StickerItemData itemData = populateItemBasicData(basicTableCursor, null);
                    
                    Cursor detailTblCursor = null;
                    long basicId = StickerBasicTable.ID.getLong(basicTableCursor);
                    try {
                        detailTblCursor = StickerDetailStaticTable.TableInfo.queryBuilder(getWritableDB())
                                .selection(StickerDetailStaticTable.BASIC_TABLE_ID.getSelectionSqlFragment(), String.valueOf(basicId))
                                .execute();
                        // A basic row without a detail row is skipped and not counted toward
                        // stickerCnt.
                        if (detailTblCursor.moveToFirst()) {
                            itemData = populateItemDetailData(detailTblCursor, itemData);
                            stickerItemData.add(itemData);
                            cnt++;
                        }
                    } catch (Exception e) {
                        LOG.warn(e);
                        return null;
                    } finally {
                        closeCursorSafely(detailTblCursor);
                    }
                    // The count is tested only after a row has been handled. For example, with
                    // stickerCnt 2, rows are read until two items have been added or the rows run
                    // out; with stickerCnt 0 or less, the first row that has a detail row is still
                    // added before the loop stops.
                    if (basicTableCursor.moveToNext() == false || cnt >= stickerCnt) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception e) {
           LOG.warn(e);
           return null;
        } finally {
            closeCursorSafely(basicTableCursor);
        }
        return stickerItemData;
    }
    
    /**
     * Basicテーブルからmodel生成する.
     * 第2引数itemDataがnullの場合、新しいmodelを生成する.
     * 
     * @param cursor
     * @param itemData
     * @return
     */
    private static StickerItemData populateItemBasicData(Cursor cursor, StickerItemData itemData) {
        // A null argument gets a new model; otherwise the given instance is filled and returned.
        if (itemData == null) {
            itemData = new StickerItemData();
        }
        itemData.stickerId = StickerBasicTable.STICKER_ID.getString(cursor);
        itemData.thumbSquaredPngURI = cursor.getString(cursor.getColumnIndex(StickerBasicTable.THUMB_URI.getColumnName()));
        return itemData;
    }
    
    /**
     * Detailテーブルからmodel生成する.
     * 第2引数itemDataがnullでない場合Basicテーブルとdetailテーブルから取得されるobjectはマージ使用.
     * 
     * @param cursor
     * @param itemData
     * @return
     */
    private static StickerItemData populateItemDetailData(Cursor cursor, StickerItemData itemData) {
        StickerItemData saveInfo = null;
        String json = StickerDetailStaticTable.JSON.getString(cursor);
        String faceUriListStr = StickerDetailStaticTable.FACE_DATA_JSON.getString(cursor);
        // With a null JSON column the method returns null. If parsing throws, the exception is
        // logged and whatever saveInfo holds by then is returned, which is null when the first
        // parse failed.
        if (json != null) {
            try {
                Gson gson = new Gson();
                saveInfo = gson.fromJson(json, StickerItemData.class);
                // The face list comes from its own column and replaces any list embedded in the
                // main JSON.
                saveInfo.faceDataList = gson.fromJson(faceUriListStr, 
                        new TypeToken<List<StickerItemFaceData>>() { }.getType());
                // The values from the basic table win over those stored in the JSON, so a
                // thumbnail rewritten by update is the one callers see. date is copied from the
                // basic model as well, which populateItemBasicData does not set.
                if (itemData != null) {
                    // Basicテーブルから取得したデータでmerge する
                    saveInfo.stickerId = itemData.stickerId;
                    saveInfo.date = itemData.date;
                    saveInfo.thumbSquaredPngURI = itemData.thumbSquaredPngURI;
                }
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
        return saveInfo;
    }
    
    /**
     * Clears both tables without a transaction, deleting the detail rows before the basic rows
     * they reference.
     */
    public void deleteAll() {
        getWritableDB().delete(StickerDetailStaticTable.TABLE_NAME, null, null);
        getWritableDB().delete(StickerBasicTable.TABLE_NAME, null, null);
    }
}
