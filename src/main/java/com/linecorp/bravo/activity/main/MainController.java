/*
 * Builds the main screen's pages from stored stickers and keeps the setting tab's "new" flag. It
 * writes both into the shared MainModel and then tells every registered MainModelChangedListener.
 * loadTabInfo reads the basic sticker table on a HandyAsyncTaskEx, groups the rows into bundle
 * pages, appends a settings page and publishes the result; onResume reruns it. requestLanNotice
 * asks LANHelper for notices, and the callback sets newItemInSetting. initData must run before
 * either result arrives, because both write through mainModel.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.database.Cursor;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.sticker.StickerCreateServiceModel;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.line.LANHelper;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerDao450;
import com.linecorp.bravo.storage.db.table.StickerBasicTable;
import com.linecorp.bravo.utils.AppUpdateChecker;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * MVC架構的Controller
 */
@EBean
public class MainController {

	private static final LogObject LOG = LogTag.LOG_MAIN;
	@RootContext
	Activity owner;
	private MainModel mainModel;
	private MainView mainView;

	/**
	 * The notify methods call listeners in registration order; a listener registered twice is
	 * called twice.
	 */
	private List<MainModelChangedListener> mainModelChangedListeners = new ArrayList<MainModelChangedListener>();
	/**
	 * A failed request (result false) changes nothing. Otherwise the flag is true when the board
	 * reports more than zero new items or AppUpdateChecker says an update is needed. For example,
	 * a new count of 0 with an update due still gives true. A part whose own result flag is false
	 * only logs a warning and adds nothing.
	 */
	private LineNoticeCallback<UnifiedNotices> lineNoticeCallback = new LineNoticeCallback<UnifiedNotices>() {

		@Override
		public void onResult(boolean result, NoticeCallbackResult<UnifiedNotices> noticeCallbackResult) {
			if (result) {
				boolean needNew = false;
				UnifiedNotices unifiedResult = noticeCallbackResult.getData();

				// notice new count
				if (unifiedResult.newCountResult) {
					BoardNewCount newCount = unifiedResult.newCount;
					if (newCount.getNewCount() > 0) {
						needNew = true;
					}
				} else {
					LOG.warn("LineNoticeCallback-newCountResult is false");
				}

				// app Info
				if (unifiedResult.appInfoResult) {
					boolean needUpdate = AppUpdateChecker.checkUpdateNecessary(owner, unifiedResult.appInfo);
					if (needUpdate) {
						needNew = true;
					}
				} else {
					LOG.warn("LineNoticeCallback-appInfoResult is false:" + unifiedResult.appInfoError.getLocalizedMessage());
				}

				// The flag is overwritten on every successful answer, so a later answer with
				// nothing new clears an earlier true.
				mainModel.newItemInSetting = needNew;

				notifySettingTabUpdated();
			}

		}
	};

	public void onResume() {
		loadTabInfo();
	}

	public void onPause() {

	}

	public void registerModelChangedListener(MainModelChangedListener listener) {
		mainModelChangedListeners.add(listener);
	}

	/**
	 * Takes the model and view from MainActivity.MVCGetter for the owner activity; loadTabInfo's
	 * result and the notice callback both assume this ran first.
	 */
	public void initData() {
		mainModel = MainActivity.MVCGetter.get(owner).getModel();
		mainView = MainActivity.MVCGetter.get(owner).getView();
	}

	public void requestLanNotice() {
		LANHelper.getNotice(true, lineNoticeCallback);

	}

	public boolean onBackPressed() {
		/**
		 * 傳false回去，給父類別處理
		 */
		return false;
	}

	/**
	 * Consecutive rows with the same tab index form one bundle page whose id is that index. For
	 * rows with tab indexes 0, 0, 3 holding stickers a, b, c, pageList becomes (BUNDLE,0),
	 * (BUNDLE,3), (SETTINGS,0) and stickerList becomes [a, b], [c]. A tab index that returns after
	 * a different one opens another page.
	 */
	public void loadTabInfo() {
		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			private List<List<StickerCoreData>> stickerList = new ArrayList<List<StickerCoreData>>();// 貼圖內容
			private List<Pair<MainModel.MainPageType, Integer>> pageList = new ArrayList<Pair<MainModel.MainPageType, Integer>>();// 頁數，依照所在頁數的內容貼圖列表，此貼圖列表底下依照所在頁所在頁數，取出所在頁所在的貼圖的數量

			@Override
			public boolean executeExceptionSafely() throws Exception, Error {
				try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
					try (Cursor c = dao.selectAllFromBasicTable()) {
						if (c.moveToFirst()) {
							// -1 stands for "no page opened yet", so the first row opens a page
							// without flushing an empty list.
							int prevTabId = -1;
							List<StickerCoreData> tmpList = new ArrayList<StickerCoreData>();
							do {
								// 依照所在頁數 搜尋對應所在頁所在貼圖的數量
								int tabId = StickerBasicTable.TAB_INDEX.getInt(c);
								if (prevTabId != tabId) {
									pageList.add(new Pair<MainModel.MainPageType, Integer>(MainModel.MainPageType.BUNDLE, tabId));

									if (prevTabId != -1) {
										// A copy is stored because tmpList is cleared and reused
										// for the next page; storing it directly would empty the
										// saved page.
										stickerList.add(new ArrayList<StickerCoreData>(tmpList));
										tmpList.clear();
									}

									prevTabId = tabId;
								}

								String stickerId = StickerBasicTable.STICKER_ID.getString(c);
								String thumbURI = StickerBasicTable.THUMB_URI.getString(c);

								tmpList.add(new StickerCoreData(stickerId, thumbURI));

							} while (c.moveToNext());

							// The last page is never closed by a tab change inside the loop, so it
							// is flushed here.
							stickerList.add(new ArrayList<StickerCoreData>(tmpList));
						}
					}
				}

				// The settings page is always appended last, even for an empty table. The page
				// list therefore has at least one entry, and sticker list i lines up with page i
				// for every bundle page.
				pageList.add(new Pair<MainModel.MainPageType, Integer>(MainModel.MainPageType.SETTINGS, 0));

				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				if (result) {
					mainModel.setPageList(pageList);

					// With no sticker rows the model keeps its previous sticker lists, while the
					// page list is still replaced.
					if (stickerList.size() > 0) {
						mainModel.setStickerListArray(stickerList);
					}

					notifyAllStickerLoaded();
				} else {
					// A false result without an exception is dropped with no log.
					if (e != null) {
						LOG.error(e.getMessage(), e);
					}
				}
			}

		}).execute();
	}

	private void notifyAllStickerLoaded() {
		for (MainModelChangedListener listener : mainModelChangedListeners) {
			listener.onAllStickerLoaded();
		}
	}

	public void notifyStickerCreate(String stickerId) {
		LOG.verbose(String.format("%s.notifyStickerCreate(): %s", getClass().getSimpleName(), stickerId));
		for (MainModelChangedListener listener : mainModelChangedListeners) {
			listener.onStickerCreate(stickerId);
		}
	}

	public void notifyStickerCreated(String stickerId) {
		LOG.verbose(String.format("%s.notifyStickerCreated(): %s", getClass().getSimpleName(), stickerId));
		for (MainModelChangedListener listener : mainModelChangedListeners) {
			listener.onStickerCreated(stickerId);
		}
	}

	private void notifySettingTabUpdated() {
		for (MainModelChangedListener listener : mainModelChangedListeners) {
			listener.onSettingTabUpdated();
		}
	}

	/**
	 * position indexes the model's page list, so it must be below getPageCount or getPageType
	 * throws.
	 */
	public void setTabImage(int position, View tabView) {
		final View imageView = tabView.findViewById(R.id.main_tab_item_image_view);
		View iconView = tabView.findViewById(R.id.main_tab_item_icon_view);
		switch (mainModel.getPageType(position)) {
			case SETTINGS:
				View loadingLayout = tabView.findViewById(R.id.main_tab_item_loading_layout);
				loadingLayout.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				iconView.setVisibility(View.VISIBLE);
				break;
			case BUNDLE:
				// Eight drawables, chosen by tab position rather than by tab id.
				final int tabIconResource[] = { R.drawable.selfiecon_selector_main_list_icon_spaceman,
						R.drawable.selfiecon_selector_main_list_icon_nygirl, R.drawable.selfiecon_selector_main_list_icon_comic,
						R.drawable.selfiecon_selector_main_list_icon_okgo, R.drawable.selfiecon_selector_main_list_icon_feeling,
						R.drawable.selfiecon_selector_main_list_icon_stamp, R.drawable.selfiecon_selector_main_list_icon_swimmingstar,
						R.drawable.selfiecon_selector_main_list_icon_jump };

				loadingLayout = tabView.findViewById(R.id.main_tab_item_loading_layout);

				final View loadingAnimView = tabView.findViewById(R.id.main_tab_item_loading_view);
				loadingLayout.setVisibility(View.GONE);
				// The loading overlay is shown, with the rotation attached, if any sticker on this
				// page is still reported as being created by StickerCreateServiceModel.
				for (StickerCoreData coreData : mainModel.getStickerList(position)) {
					if (StickerCreateServiceModel.getInstance().isCreating(coreData.stickerId)) {
						loadingLayout.setVisibility(View.VISIBLE);

						Animation rotation = AnimationUtils.loadAnimation(owner, R.anim.selfiecon_take_progress_anim);
						loadingAnimView.setAnimation(rotation);
					}
				}

				// No sticker on this page is being created, so any rotation left from an earlier
				// call is removed.
				if (loadingLayout.getVisibility() == View.GONE) {
					loadingAnimView.clearAnimation();
				}

				imageView.setVisibility(View.VISIBLE);
				iconView.setVisibility(View.GONE);

				// Positions 8 and above keep whatever background the image view already has;
				// position 2 gets the comic selector.
				if (position < tabIconResource.length) {
					imageView.setBackgroundResource(tabIconResource[position]);
				}
				break;
		}
	}

}
