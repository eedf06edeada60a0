/*
 * Keeps pending sticker-creation state in the recovery table so the work can be resumed later.
 * insert records a sticker's shapes, cache file names, page index and timestamp with the
 * processing flag cleared. getWaitingFirstStickerInfo claims the highest-ID unclaimed row by
 * setting that flag, and getStickerCreateModel rebuilds the model from a row. updatePriority
 * reorders rows through a scratch table: copyToTmp, pruning the copy, deleting from the main
 * table, then copyFromTmp (which drops the scratch table) must run in that order inside one
 * transaction.
 */
package com.linecorp.bravo.storage.db.dao;

import android.database.Cursor;
import android.database.SQLException;

import com.linecorp.bravo.activity.StickerCreateModel;
import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.table.BaseTable.Table;
import com.linecorp.bravo.storage.db.table.BaseTable.Table.DeleteBuilder;
import com.linecorp.bravo.storage.db.table.BaseTable.Table.InsertBuilder;
import com.linecorp.bravo.storage.db.table.BaseTable.Table.QueryBuilder;
import com.linecorp.bravo.storage.db.table.BaseTable.Table.UpdateBuilder;
import com.linecorp.bravo.storage.db.table.StickerCreateRecoveryTable;
import com.linecorp.bravo.storage.db.table.StickerCreateRecoveryTable.Info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StickerCreateRecoveryDao extends BaseDao {

	public StickerCreateRecoveryDao(final DBContainer dbContainer) {
		super(dbContainer);
	}

	@Override
	protected Table getTableInfo() {
		return StickerCreateRecoveryTable.TableInfo;
	}

	/**
	 * Name of the scratch table that copyToTmp creates and copyFromTmp drops; only one can exist
	 * at a time, because CREATE TABLE fails if it already exists.
	 */
	private static final String TMP_TABLE = "tmpTable";

	/**
	 * Finds the highest-ID row whose processing flag is 0, marks it as processing, and returns its
	 * stickerId and timestamp, all inside one transaction; returns null when no such row exists.
	 */
	public Info getWaitingFirstStickerInfo() throws SQLiteCheckedException {
		dbContainer.doLazyLoad();
		getWritableDB().beginTransaction();
		Info ret = new Info();
		try {

			QueryBuilder builder = createQueryBuilderWithAllColumns(getWritableDB())
			        .orderBy(StickerCreateRecoveryTable.ID.getOrderDescSqlFragment())
			        .selection(StickerCreateRecoveryTable.IS_PROCESSING.getSelectionSqlFragment(), String.valueOf(0));

			try (Cursor cursor = builder.execute()) {
				if (cursor.moveToFirst()) {
					LOG.verbose(String.format("getWaitingFirstStickerInfo(): %d,%d,%s,%s", Thread.currentThread().getId(),
					        StickerCreateRecoveryTable.IS_PROCESSING.getInt(cursor),
					        StickerCreateRecoveryTable.STICKER_ID.getString(cursor),
					        StickerCreateRecoveryTable.TIMESTAMP.getString(cursor)));
					ret.stickerId = StickerCreateRecoveryTable.STICKER_ID.getString(cursor);
					ret.timestamp = StickerCreateRecoveryTable.TIMESTAMP.getString(cursor);
				} else {
					LOG.info(String.format("getWaitingFirstStickerInfo(): %d, no waitingList", Thread.currentThread()
					        .getId()));
					// Returning here leaves the transaction unmarked, so the finally block ends it
					// without committing, which is harmless because nothing has been written yet.
					return null;
				}
			}

			if (ret.stickerId != null) {
				// If this update does not change exactly one row it throws, the transaction is
				// never marked successful, and the claim is rolled back.
				updateProgressing(ret.stickerId, true);
			}

			getWritableDB().setTransactionSuccessful();
			return (ret.stickerId == null) ? null : ret;
		} finally {
			getWritableDB().endTransaction();
			// The container is closed after every call, whether or not a row was found.
			dbContainer.close();
		}
	}

	/**
	 * Lists every row's stickerId and timestamp with the highest ID first; an empty table gives an
	 * empty list, not null.
	 */
	public List<Info> getAllStickerInfo() throws SQLiteCheckedException {
		List<Info> ret = new ArrayList<>();
		QueryBuilder builder = createQueryBuilderWithAllColumns(getWritableDB())
		        .orderBy(StickerCreateRecoveryTable.ID.getOrderDescSqlFragment());
		try (Cursor cursor = builder.execute()) {
			if (cursor.moveToFirst()) {
				do {
					Info i = new Info();
					i.stickerId = StickerCreateRecoveryTable.STICKER_ID.getString(cursor);
					i.timestamp = StickerCreateRecoveryTable.TIMESTAMP.getString(cursor);
					ret.add(i);
				} while (cursor.moveToNext());
			}
		}

		return ret;
	}

	/**
	 * Rebuilds the creation model from the row for stickerId; if there is no such row it logs a
	 * warning and returns a model with nothing set.
	 */
	public StickerCreateModel getStickerCreateModel(final String stickerId) throws SQLiteCheckedException {
		StickerCreateModel ret = new StickerCreateModel();

		QueryBuilder builder = createQueryBuilderWithAllColumns(getWritableDB())
		        .selection(StickerCreateRecoveryTable.STICKER_ID.getSelectionSqlFragment(), stickerId);
		try (Cursor cursor = builder.execute()) {
			if (cursor.moveToFirst()) {
				ret.setStickerModel(new StickerModel(new StickerCoreData(stickerId), null));
				String fileName = StickerCreateRecoveryTable.HAIR_SHAPE_NAME.getString(cursor);
				// Stored shape names are resolved back to items through HeadShotHelper, which
				// relies on insert having saved each item's name.
				ret.setHairShapeItem(HeadShotHelper.findHeadShotHairItem(fileName));
				fileName = StickerCreateRecoveryTable.FACE_SHAPE_NAME.getString(cursor);
				ret.setFaceShapeItem(HeadShotHelper.findHeadShotFaceItem(fileName));
				fileName = StickerCreateRecoveryTable.CONFIRM_FILE_NAME.getString(cursor);
				ret.setConfirmCacheFileName(fileName);
				fileName = StickerCreateRecoveryTable.ORIGINAL_FILE_NAME.getString(cursor);
				ret.setOriginalCacheFileName(fileName);
				fileName = StickerCreateRecoveryTable.FACE_INFO_FILE_NAME.getString(cursor);
				ret.setFaceInfoCacheFileName(fileName);
				int pageIndex = StickerCreateRecoveryTable.PAGE_INDEX.getInt(cursor);
				ret.setPageIndex(pageIndex);
			} else {
				LOG.warn(String.format("getStickerCreateModel(): no data. %s", stickerId));
			}
		}
		return ret;
	}

	/**
	 * The hair and face shape items must be non-null, because their names are read directly. The
	 * row starts with the processing flag false so that getWaitingFirstStickerInfo can claim it.
	 */
	public void insert(final String stickerId, final StickerCreateModel stickerCreateModel, final int pageIndex,
	        final String timestamp) throws SQLiteCheckedException {
		InsertBuilder builder = StickerCreateRecoveryTable.TableInfo.insertBuilder(getWritableDB())
		        .addValue(StickerCreateRecoveryTable.STICKER_ID, stickerId)
		        .addValue(StickerCreateRecoveryTable.HAIR_SHAPE_NAME, stickerCreateModel.getHairShapeItem().name)
		        .addValue(StickerCreateRecoveryTable.FACE_SHAPE_NAME, stickerCreateModel.getFaceShapeItem().name)
		        .addValue(StickerCreateRecoveryTable.CONFIRM_FILE_NAME, stickerCreateModel.getConfirmCacheFileName())
		        .addValue(StickerCreateRecoveryTable.ORIGINAL_FILE_NAME, stickerCreateModel.getOriginalCacheFileName())
		        .addValue(StickerCreateRecoveryTable.FACE_INFO_FILE_NAME, stickerCreateModel.getFaceInfoCacheFileName())
		        .addValue(StickerCreateRecoveryTable.PAGE_INDEX, pageIndex)
		        .addValue(StickerCreateRecoveryTable.TIMESTAMP, timestamp)
		        .addValue(StickerCreateRecoveryTable.IS_PROCESSING, Boolean.FALSE);
		builder.execute();
	}

	public void delete() {
		// No where clause is set, so the delete covers the whole table.
		DeleteBuilder builder = StickerCreateRecoveryTable.TableInfo.deleteBuilder(getWritableDB());
		builder.execute();
	}

	public void delete(final Info info) {
		// Both stickerId and timestamp must match, so a row with the same stickerId but a
		// different timestamp is kept.
		DeleteBuilder builder = StickerCreateRecoveryTable.TableInfo.deleteBuilder(getWritableDB())
		        .whereClause(
		                new String[]{StickerCreateRecoveryTable.STICKER_ID.getSelectionSqlFragment(),
		                        StickerCreateRecoveryTable.TIMESTAMP.getSelectionSqlFragment()},
		                new String[]{info.stickerId, info.timestamp});
		builder.execute();
	}

	public void dump() {
		// Logs each row as its columns' string values joined by spaces, prefixed with the thread
		// id; a query failure is logged and not rethrown.
		try (Cursor cursor = createQueryBuilderWithAllColumns(getWritableDB())
		        .execute()) {
			if (cursor.moveToFirst()) {
				do {
					String s = "";
					for (int i = 0, size = cursor.getColumnCount(); i < size; i++) {
						s += cursor.getString(i) + " ";
					}
					LOG.info("dump: " + Thread.currentThread().getId() + " " + s);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteCheckedException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public void copyToTmp() {
		LOG.debug("copyToTmp()");
		// Copies every column and row of the recovery table into the scratch table.
		getWritableDB().execSQL(
		        String.format("CREATE TABLE %s AS SELECT * FROM %s", TMP_TABLE,
		                StickerCreateRecoveryTable.TABLE_NAME));
	}

	/**
	 * Removes from the scratch table every row whose stickerId appears in pageList. Each id is
	 * quoted with single quotes doubled, so ids x and o'k give " 'x', 'o''k'" once the trailing
	 * comma is cut.
	 */
	public void deleteDuplicatedInTmp(final List<StickerCoreData> pageList) {
		LOG.debug("deleteDuplicatedInTmp()");
		String idInPage = "";
		StringBuilder sb = new StringBuilder();
		for (StickerCoreData coreData : pageList) {
			sb.append(" ");
			sb.append("'");
			sb.append(String.valueOf(coreData.stickerId).replace("'", "''"));
			sb.append("',");
		}

		idInPage = sb.toString();
		if (idInPage.length() > 1) {
			idInPage = idInPage.substring(0, idInPage.length() - 1);
		}

		final String sql = String.format("DELETE FROM %s WHERE %s IN (%s)", TMP_TABLE,
				StickerCreateRecoveryTable.STICKER_ID.getColumnName(), idInPage);
		try {
			getWritableDB().execSQL(sql);
		} catch (SQLException e) {
			LOG.error(sql, e);
			// The failing statement is logged and the same exception is rethrown.
			throw e;
		}
	}

	public void copyFromTmp() {
		LOG.debug("copyFromTmp()");
		// Lists every copied column except ID, so the rows re-inserted from the scratch table do
		// not keep their old ID values.
		String field = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s", StickerCreateRecoveryTable.STICKER_ID.getColumnName(),
		        StickerCreateRecoveryTable.HAIR_SHAPE_NAME.getColumnName(),
		        StickerCreateRecoveryTable.FACE_SHAPE_NAME.getColumnName(),
		        StickerCreateRecoveryTable.CONFIRM_FILE_NAME.getColumnName(),
		        StickerCreateRecoveryTable.ORIGINAL_FILE_NAME.getColumnName(),
		        StickerCreateRecoveryTable.FACE_INFO_FILE_NAME.getColumnName(),
		        StickerCreateRecoveryTable.PAGE_INDEX.getColumnName(),
		        StickerCreateRecoveryTable.TIMESTAMP.getColumnName(),
		        StickerCreateRecoveryTable.IS_PROCESSING.getColumnName());
		getWritableDB().execSQL(
		        String.format("INSERT INTO %s (%s) SELECT %s FROM %s", StickerCreateRecoveryTable.TABLE_NAME, field,
		                field, TMP_TABLE));
		// Dropping the scratch table here is what lets copyToTmp run again later.
		getWritableDB().execSQL(String.format("DROP TABLE %s", TMP_TABLE));
	}

	// Re-inserts the rows of the given page's stickers so they come first in ID-descending order.
	public void updatePriority(final int page) throws SQLiteCheckedException {
		// One transaction spans the copy, prune, delete and copy-back steps, so if any step
		// throws, every table change is rolled back.
		getWritableDB().beginTransaction();

		try {
			// The new DAO is built on this same container.
			List<StickerCoreData> rotatedPageStickers = new StickerDao450(dbContainer).getPageStickers(page);
			Collections.reverse(rotatedPageStickers);
			copyToTmp();
			deleteTmpNotInList(rotatedPageStickers);
			// After these two steps the scratch table holds only this page's rows and the main
			// table no longer holds them, ready for copyFromTmp to put them back.
			deleteInList(rotatedPageStickers);
			copyFromTmp();
			getWritableDB().setTransactionSuccessful();
		} finally {
			getWritableDB().endTransaction();
		}
	}

	/**
	 * Builds the quoted id list the same way deleteInList does (ids a and b give " 'a', 'b'") and
	 * keeps in the scratch table only the rows whose stickerId is in that list.
	 */
	private void deleteTmpNotInList(final List<StickerCoreData> rotatedPageStickers) {
		LOG.debug("deleteTmpNotInList()");
		String stickersInPage = "";
		for (StickerCoreData coreData : rotatedPageStickers) {
			stickersInPage = String.format("%s '%s',", stickersInPage,
			        String.valueOf(coreData.stickerId).replace("'", "''"));
		}

		if (stickersInPage.length() > 0) {
			stickersInPage = stickersInPage.substring(0, stickersInPage.length() - 1);
		} else {
			stickersInPage = "";
		}

		getWritableDB()
		        .execSQL(
		                String.format("DELETE FROM %s WHERE %s NOT IN (%s)", TMP_TABLE,
		                        StickerCreateRecoveryTable.STICKER_ID.getColumnName(), stickersInPage));
	}

	/**
	 * Deletes this page's stickers from the main recovery table, matching on stickerId with the
	 * same quoted-list form.
	 */
	public void deleteInList(final List<StickerCoreData> pageStickers) {
		LOG.debug("deleteInList()");
		String stickersInPage = "";
		for (StickerCoreData coreData : pageStickers) {
			stickersInPage = String.format("%s '%s',", stickersInPage,
			        String.valueOf(coreData.stickerId).replace("'", "''"));
		}

		if (stickersInPage.length() == 0) {
			stickersInPage = "";
		} else {
			stickersInPage = stickersInPage.substring(0, stickersInPage.length() - 1);
		}

		getWritableDB().execSQL(
		        String.format("DELETE FROM %s WHERE %s IN (%s)", StickerCreateRecoveryTable.TABLE_NAME,
		                StickerCreateRecoveryTable.STICKER_ID.getColumnName(), stickersInPage));
	}

	/**
	 * Sets the processing flag for one stickerId and throws unless exactly one row changed, so
	 * both a missing id and duplicated rows for that id count as failure.
	 */
	public void updateProgressing(final String stickerId, final Boolean isProcessing) throws SQLiteCheckedException {
		UpdateBuilder builder = StickerCreateRecoveryTable.TableInfo.updateBuilder(getWritableDB())
		        .addValue(StickerCreateRecoveryTable.IS_PROCESSING, isProcessing)
		        .whereClause(StickerCreateRecoveryTable.STICKER_ID.getSelectionSqlFragment(), stickerId);
		if (builder.execute() != 1) {
			throw new SQLiteCheckedException(String.format("%s.updateProgressing(): failed %s", getClass()
			        .getSimpleName(), stickerId));
		}
	}

	/**
	 * Clears the processing flag on every row, since no where clause is set, so rows claimed
	 * earlier can be claimed again.
	 */
	public void updateProgressing() throws SQLiteCheckedException {
		UpdateBuilder builder = StickerCreateRecoveryTable.TableInfo.updateBuilder(getWritableDB())
		        .addValue(StickerCreateRecoveryTable.IS_PROCESSING, Boolean.FALSE);
		builder.execute();
	}

}
