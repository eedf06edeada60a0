/*
 * Wraps the LineNotice library so that callers can use it before it is set up. Until initialize
 * runs, getNotice, showBoard and showNoticesOnlyOnce only record a reservation flag and their
 * arguments in static fields. initialize configures the library, sets inited, starts polling and
 * then replays each reserved call. setServerPhase has to be called before initialize, because
 * initialize passes the stored phase to the library configuration.
 */
package com.linecorp.bravo.infra.line;

import android.content.Context;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeListener;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class LANHelper {

	private static boolean reserveShowNotice;
	private static boolean reserveGetNotice;
	private static boolean reserveShowBoard;
	/**
	 * Set on the first display after initialization, so later showNoticesOnlyOnce calls do nothing
	 * while the class stays loaded.
	 */
	private static boolean shown = false;
	private static final int LAN_PULLING_INTERVAL_MINUTE = 10; // 10분
	private static final int BOARD_INFO_NEW_TERM = 30; // 30일간 new 뱃지

	private static LineNoticePhase lineNoticePhase;

	private static boolean inited = false; // LAN이 초기화 되었는지 여부

	private static final String LAN_APP_ID = "YOUR_LAN_APP_ID";

	static class GetNoticeParam {
		boolean remoteCall;
		LineNoticeCallback<UnifiedNotices> lineNoticeCallback;
	}

	static class ShowBoardParam {
		String boardCategoryNotice;
	}

	/**
	 * Holds only the latest reserved getNotice arguments; a second call before initialize replaces
	 * them, so only the last callback reaches the library.
	 */
	static GetNoticeParam getNoticeParam;

	/**
	 * Follows the same rule as getNoticeParam: the last showBoard category given before initialize
	 * is the one used.
	 */
	private static ShowBoardParam showBoardParam;

	public static void setServerPhase(LineNoticePhase lineNoticePhase) {
		LANHelper.lineNoticePhase = lineNoticePhase;
	}

	/**
	 * 현재 서버 phase
	 * 
	 * @return
	 */
	public static LineNoticePhase getServer() {
		return lineNoticePhase;
	}

	/**
	 * LAN이 초기화된 경우 노티 표시
	 */
	public static void showNoticesOnlyOnce() {
		// Before initialization only the flag is set; showNoticesIfReserved later calls back here
		// once inited is true, and the notices are then shown.
		if (!inited) {
			reserveShowNotice = true;
		} else { // 초기화된 경우
			if (!shown) { // 아직 show가 안된 경우
				shown = true; // show 플래그 변경
				LineNotice.showNotices(true, null);
			}
		}
	}

	public static void showNoticesIfReserved() {
		if (reserveShowNotice) {
			showNoticesOnlyOnce();
		}
	}

	/**
	 * 공지 정보를 가져온다. 초기화 전이면 예약한다.
	 * 
	 * @param forceRefresh
	 * @param lineNoticeCallback
	 */
	public static void getNotice(boolean forceRefresh, LineNoticeCallback<UnifiedNotices> lineNoticeCallback) {
		if (!inited) {
			reserveGetNotice = true;
			getNoticeParam = new GetNoticeParam();
			getNoticeParam.remoteCall = forceRefresh;
			getNoticeParam.lineNoticeCallback = lineNoticeCallback;
		} else { // 초기화된 경우
			LineNotice.getNotices(forceRefresh, lineNoticeCallback);
		}
	}

	/**
	 * Called from initialize once inited is true; reserveGetNotice is set only together with
	 * getNoticeParam, so the parameters are present.
	 */
	private static void getNoticesIfReserved() {
		if (reserveGetNotice) {
			LineNotice.getNotices(getNoticeParam.remoteCall, getNoticeParam.lineNoticeCallback);
		}
	}

	/**
	 * Replaces the shared BoardInfo with the terms category and a localized title, then opens one
	 * terms document. The terms setting stays until showBoard or initialize sets the notice
	 * category again.
	 */
	public static void showTermsBoard() {
		BoardInfo boardInfo = new BoardInfo();
		boardInfo.category = "terms";
		boardInfo.headerTitle = BravoApplication.getContext().getString(R.string.setting_terms_of_use);
		LineNoticeConfig.setBoardInfo(boardInfo);
		LineNotice.showBoardContent("terms", "bravo_termsofuse");
	}

	/**
	 * Works the same as showTermsBoard, but with the privacy policy title and document.
	 */
	public static void showPrivacyBoard() {
		BoardInfo boardInfo = new BoardInfo();
		boardInfo.category = "terms";
		boardInfo.headerTitle = BravoApplication.getContext().getString(R.string.setting_privacy_policy);
		LineNoticeConfig.setBoardInfo(boardInfo);
		LineNotice.showBoardContent("terms", "bravo_privacy");
	}

	/**
	 * 공지board 화면을 표시한다. 초기화 전이면 예약한다.
	 * 
	 * @param boardCategoryNotice
	 */
	public static void showBoard(String boardCategoryNotice) {
		if (!inited) {
			reserveShowBoard = true;
			showBoardParam = new ShowBoardParam();
			showBoardParam.boardCategoryNotice = boardCategoryNotice;
		} else { // 초기화된 경우
			// BoardInfo is set again here because showTermsBoard or showPrivacyBoard may have left
			// the terms category in place.
			BoardInfo boardInfo = new BoardInfo();
			boardInfo.category = "notice";
			boardInfo.newMarkTerm = BOARD_INFO_NEW_TERM;
			LineNoticeConfig.setBoardInfo(boardInfo);

			LineNotice.showBoard(boardCategoryNotice);
		}
	}

	/**
	 * No setBoardInfo call is needed here, because initialize sets the same notice BoardInfo just
	 * before the replay.
	 */
	private static void showBoardIfReserved() {
		if (reserveShowBoard) {
			LineNotice.showBoard(showBoardParam.boardCategoryNotice);
		}
	}

	/**
	 * Registered in initialize; neither handler acts on the banner data or app link it receives.
	 */
	private static LineNoticeListener lanListener = new LineNoticeListener() {

		@Override
		public void onShowBanner(NotificationData data) {
		}

		@Override
		public void onReceiveAppLink(String appLink) {
		}
	};

	public static void initialize(Context context) {
		if (AppConfig.isDebug()) {
			LineNoticeConfig.setDebug(true);
		}
		LineNotice.init(context);
		LineNotice.setNoticeListener(lanListener);

		LineNoticeConfig.setAppId(LAN_APP_ID);
		// Uses whatever phase setServerPhase stored, which is null if it was never called.
		LineNoticeConfig.setPhase(getServer());
		LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);
		LineNoticeConfig.setMarketCode("googleplay");
		LineNoticeConfig.setNotificationActivity(NoticeNotificationActivity.class);

		BoardInfo boardInfo = new BoardInfo();
		boardInfo.category = "notice";
		boardInfo.newMarkTerm = BOARD_INFO_NEW_TERM;
		LineNoticeConfig.setBoardInfo(boardInfo);

		// inited must be true before the replays below; otherwise showNoticesOnlyOnce would only
		// set its reservation again instead of showing the notices.
		inited = true;
		LineNotice.startNoticePolling(LAN_PULLING_INTERVAL_MINUTE);

		// 초기화 전 불린 api를 수행
		// LAN이 초기화 되어 있어야 한다.
		showNoticesIfReserved(); // 노티 표시
		getNoticesIfReserved(); // 최신 공지 정보 가져오기
		showBoardIfReserved(); // 공지 보기 창 표시
	}

}
