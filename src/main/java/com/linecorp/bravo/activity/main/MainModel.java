/*
 * Holds the main screen's shared state: the ordered page list of (type, id) pairs, one sticker
 * list per bundle page, the select mode, the page type kept across recreation, and the fragment
 * stored for each page position. MainController replaces the page and sticker lists wholesale
 * after loading. Views and fragments read them by position, with sticker list i belonging to page
 * i. Asking for a listener at a position with no stored fragment returns one whose methods do
 * nothing.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.model.LaunchParam;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.infra.LogTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * MVC架構的Model
 */
public class MainModel {

	public static class MainConst {

		public static final String ARGUMENT_MAIN_PAGER_FRAGMENT_TYPE = "argumentMainPagerFragmentType";
		public static final String ARGUMENT_MAIN_PAGER_FRAGMENT_POSITION = "argumentMainPagerFragmentPosition";
		public static final String MAIN_PAGER_FRAGMENT_FIRST_VISIBLE_POSITION = "mainPagerFragmentFirstVisiblePosition";
		public static final String MAIN_PAGER_FRAGMENT_LAST_SCROLL_Y = "mainPagerFragmentLastScrollY";
		public static final String MAIN_MODEL_NEED_TO_ANIMATE_FROM_LINE = "mainModelNeedToAnimateFromLine";

	}

	public enum MainPageType {
		/** 貼圖入口 */
		STICKER_SETS,
		/** 貼圖內容 */
		BUNDLE,
		/** 已下載的內容 */
		DOWNLOADED,
		/** 設定頁 */
		SETTINGS,
	}

	/**
	 * HISTORY uses the dislike button selector; FAVORITE and NORMAL share the like selector.
	 */
	public enum MainSelectMode {
		/** 不喜歡清單 */
		HISTORY(R.drawable.main_dislike_button_selector),
		/** 喜歡清單 */
		FAVORITE(R.drawable.main_like_button_selector),
		/** 一般清單 */
		NORMAL(R.drawable.main_like_button_selector);

		public final int favoriteButtonResId;

		private MainSelectMode(int favoriteButtonResId) {
			this.favoriteButtonResId = favoriteButtonResId;
		}

		/**
		 * True for HISTORY and FAVORITE.
		 */
		public boolean isSelectMode() {
			return this != NORMAL;
		}

	}

	static final LogObject LOG = LogTag.LOG_MAIN;

	/** 是否從line進來，需要做轉場動畫 */
	public boolean needToAnimateSticker = false;
	/**
	 * Currently used FragmentType
	 */
	public MainPageType pageType;

	public boolean newItemInSetting;// under the setting item in bottom, the
									// view that has not been clicked yet

	public boolean scrollToTop = false;// if scroll to top, then stop
										// showTopButton function

	private Activity owner;
	private MainSelectMode selectMode = MainSelectMode.NORMAL;
	/**
	 * Entry i gives page i's type and id; the settings page always carries id 0.
	 */
	private final List<Pair<MainPageType, Integer>> mainPageList = new ArrayList<>(); // 紀錄頁數排列的貼圖switch
	private final List<List<StickerCoreData>> stickerListArray = new ArrayList<>(); // 所以的貼圖
	private LaunchParam launchParam;
	// ----------------------------------------------- save in fragment
	// hashmap -------------------------
	private Map<Integer, Fragment> fragmentHashMap = new HashMap<Integer, Fragment>();

	/** for MainActivity 確定事件完成前先assign dummy listener，以免發生null exception */
	private MainView.MainUIListener dummyListener = new MainView.MainUIListener() {

		@Override
		public void smoothScrollToTop(View controller) {

		}

		@Override
		public void onDataSetChanged() {

		}

		@Override
		public void updateList() {

		}

		@Override
		public boolean needToShowTopButton() {
			return false;// false will prevent the call of top button
		}

		@Override
		public void changeStickerSetBackground() {

		}

	};

	private MainModelChangedListener modelChangedListener;

	/**
	 * With null args, pageType stays null and needToAnimateSticker stays false; a Bundle lacking
	 * the keys gives the same values.
	 */
	public MainModel(Activity owner, Bundle args) {
		this(owner);

		if (args != null) {
			this.pageType = (MainPageType) args.getSerializable("paramMainPageType");
			this.needToAnimateSticker = args.getBoolean(MainConst.MAIN_MODEL_NEED_TO_ANIMATE_FROM_LINE);
		}
	}

	public MainModel(Activity owner) {
		this.owner = owner;
	}

	/**
	 * Writes pageType under the same key the Bundle constructor reads, so a recreated model gets
	 * it back.
	 */
	public void saveInstanceState(Bundle outState) {
		outState.putSerializable("paramMainPageType", pageType);
	}

	/** update only on MAINCONTROLLER */
	public void setPageList(List<Pair<MainPageType, Integer>> pageList) {
		// The contents are copied, so the caller may reuse or clear its own list afterwards.
		synchronized (mainPageList) {
			mainPageList.clear();
			mainPageList.addAll(pageList);
		}
	}

	/** update only on MAINCONTROLLER */
	public void setStickerListArray(List<List<StickerCoreData>> list) {
		synchronized (stickerListArray) {
			stickerListArray.clear();
			stickerListArray.addAll(list);
		}
	}

	/** called on Present model(Fragments or View) */
	public List<StickerCoreData> getStickerList(int pageIndex) {
		// Indexes past the end get a fresh empty list that is not stored. With three bundle pages,
		// index 3 is the settings page and gets an empty list.
		return (pageIndex >= stickerListArray.size()) ? new ArrayList<StickerCoreData>() : stickerListArray.get(pageIndex);
	}

	public void registerModelChangedListener(MainModelChangedListener listener) {
		this.modelChangedListener = listener;
	}

	public MainSelectMode getSelectMode() {
		return selectMode;
	}

	public int getPageCount() {
		return mainPageList.size();
	}

	/**
	 * List.get throws IndexOutOfBoundsException for a position outside the page list.
	 */
	public MainPageType getPageType(int pagePosition) {
		return mainPageList.get(pagePosition).first;
	}

	public int getPageId(int pagePosition) {
		return mainPageList.get(pagePosition).second;
	}

	/** index of the page holding the sticker, or -1 if none */
	public int getPageIndex(String stickerId) {
		// Scans the pages in order and returns the first one holding the id; if the id is only in
		// the second list, the result is 1.
		int index = 0;
		for (List<StickerCoreData> stickerCoreDataList : stickerListArray) {
			for (StickerCoreData coreData : stickerCoreDataList) {
				if (coreData.stickerId.equals(stickerId)) {
					return index;
				}
			}

			index++;
		}

		return -1;
	}

	public void setFragment(int pageIndex, Fragment fragment) {
		fragmentHashMap.put(pageIndex, fragment);
	}

	// ----------------------------------------------- save in fragment
	// hashmap -------------------------
	public MainView.MainUIListener getFragmentAsListener(int position) {
		// Any fragment stored with setFragment must implement MainUIListener, or this cast throws
		// ClassCastException.
		MainView.MainUIListener listener = (MainView.MainUIListener) fragmentHashMap.get(position);
		// No fragment is stored at this position yet, so callers get the no-op listener instead of
		// null.
		if (listener == null) {
			return dummyListener;
		}

		return listener;

	}

	public void save() {
	}
}
