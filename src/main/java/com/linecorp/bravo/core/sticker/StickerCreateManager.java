/*
 * Static helpers that read a page of stickers, record stickers queued for creation in a recovery
 * table, restore their thumbnail URIs and start the creation service. push and clearThumbUri each
 * open their own DBContainer and wrap their writes in one transaction, so a failure part way rolls
 * back every change made in that call. Callers pass a StickerCreateModel and lists of
 * StickerCoreData, and the recovery rows written by push carry the model, a position and a shared
 * timestamp.
 */
package com.linecorp.bravo.core.sticker;

import android.content.Context;

import com.linecorp.bravo.activity.StickerCreateModel;
import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerCreateRecoveryDao;
import com.linecorp.bravo.storage.db.dao.StickerDao450;

import java.util.Collections;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 스티커 생성에 필요한 DB 접근 및 생성 실행등을 수행하는 클레스 이다.
 * */
public class StickerCreateManager {

	/**
	 * Used only by clear, to log a database error that it swallows.
	 */
	private static final LogObject LOG = LogTag.LOG_CAMERA;

	/**
	 * Opens a DAO on a new DBContainer and lets try-with-resources close it once the page for
	 * model's page index has been read, even if the read throws.
	 */
	public static List<StickerCoreData> getStickerCoreDataList(final StickerCreateModel model) throws SQLiteCheckedException {

		try (StickerDao450 stickerDao = new StickerDao450(new DBContainer())) {
			return stickerDao.getPageStickers(model.getPageIndex());
		}
	}


	public static void push(final StickerCreateModel model, final List<StickerCoreData> coreDataList, final int position) throws SQLiteCheckedException {

		DBContainer dbContainer = new DBContainer();
		dbContainer.doLazyLoad();
		// The delete and all inserts run in this one transaction, so if any insert throws, the
		// delete is undone too.
		dbContainer.getDB().beginTransaction();
		StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(dbContainer);

		try {
			// Existing rows for these stickers are removed first, so pushing the same stickers
			// again leaves one row each rather than duplicates.
			dao.deleteInList(coreDataList);
			// One timestamp is shared by every row written in this call, which groups them as one
			// batch.
			final String createTimestamp = String.valueOf(System.currentTimeMillis());
			// Reverses the caller's own list in place, so it stays reversed after push returns;
			// [A, B, C] is inserted as C, B, A.
			Collections.reverse(coreDataList);
			for (StickerCoreData data : coreDataList) {
				dao.insert(data.stickerId, model, position, createTimestamp);
			}
			dbContainer.getDB().setTransactionSuccessful();
		} finally {
			dbContainer.getDB().endTransaction();
			dao.close();
		}
	}

	/**
	 * Loads every sticker item (the limit is Integer.MAX_VALUE) and, for each whose id is in
	 * coreDatas, puts the original thumbnail URI back and clears the GIF thumbnail, all in one
	 * transaction.
	 */
	public static void clearThumbUri(List<StickerCoreData> coreDatas) {
		DBContainer dbContainer = new DBContainer();
		dbContainer.doLazyLoad();

		dbContainer.getDB().beginTransaction();
		try {
			StickerDao450 stickerDao = new StickerDao450(dbContainer);
			List<StickerItemData> currentDatas = stickerDao.getItemList(Integer.MAX_VALUE);
			for(StickerItemData d : currentDatas) {
				for(StickerCoreData coreData : coreDatas) {
					if(d.stickerId.equals(coreData.stickerId)) {
						d.thumbSquaredPngURI = d.orgThumbUri;
						d.gifThumbUri = null;
						stickerDao.update(d.stickerId, d);
						// Stops at the first match, so a sticker id listed twice in coreDatas is
						// still updated only once.
						break;
					}
				}
			}
			dbContainer.getDB().setTransactionSuccessful();
		} finally {
			dbContainer.getDB().endTransaction();
			dbContainer.close();
		}

	}

	public static void createNextSticker(final Context context) {
		// Builds an Intent that targets StickerCreateService_ and starts that service with it.
		StickerCreateService_.intent(context).start();
	}

	public static void clear() {
		// A SQLiteCheckedException is logged and not rethrown, so callers never see a failure from
		// this method.
		try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
			dao.updateProgressing();
		} catch (SQLiteCheckedException e) {
			LOG.error(e.getMessage(), e);
		}
	}

}
