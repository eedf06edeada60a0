/*
 * Sends click statistics through the static AceClient. It also keeps the last ten area-item codes
 * as a custom NeloLog message under the key nstat, so recent user actions go along with collected
 * logs. setAceClient must be called before any send or close, since each one dereferences the
 * client. In debug builds with the click-status preference on, each event also shows a toast.
 */
package com.linecorp.bravo.infra.line;

import com.linecorp.bravo.storage.preference.DebugModePreference;
import com.linecorp.bravo.utils.CustomToastHelper;
import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nstatlog.ace.AceClient;

import java.util.ArrayList;

import jp.quatenex.android.commons.AppConfig;

public abstract class NStatHelper {

	private static final String NSTAT_KEY = "nstat";
	private static final int NSTAT_MAX_COUNT = 10;
	/**
	 * Rolling window of at most NSTAT_MAX_COUNT codes, kept oldest first.
	 */
	private static final ArrayList<String> nstatBuffer = new ArrayList<String>();

	static AceClient aceClient;
	private static final String CLICK = "click";

	public static void setAceClient(AceClient aceClient) {
		NStatHelper.aceClient = aceClient;
	}

	/**
	 * The two app-start events go only to AceClient and are not added to the buffer.
	 */
	public static void sendAppStartEventBravoApp() {
		aceClient.nClick("Application", "bas", "launche", null);

		if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
			CustomToastHelper.showCheckToast(String.format("%s - %s", "bas", "launch"));
		}
	}

	public static void sendAppStartEventMessengerApp() {
		aceClient.nClick("Application", "bas","facebookmessenger", null);

		if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
			CustomToastHelper.showCheckToast(String.format("%s - %s", "bas", "facebookmessenger"));
		}
	}

	public static void sendEvent(String screenName, String areaCode, String itemCode) {

		aceClient.nClick(screenName, areaCode, itemCode, null);

		putInternalNstat(areaCode, itemCode);

		if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
			CustomToastHelper.showCheckToast(String.format("%s - %s", areaCode, itemCode));
		}
	}

	/**
	 * Works the same as the three-argument form, with docId passed through; docId appears in the
	 * toast but is not stored in the buffer.
	 */
	public static void sendEvent(String screenName, String areaCode, String itemCode, String docId) {

		aceClient.nClick(screenName, areaCode, itemCode, docId);

		putInternalNstat(areaCode, itemCode);

		if (AppConfig.isDebug() && DebugModePreference.instance().isShowNclickStatus()) {
			CustomToastHelper.showCheckToast(String.format("%s - %s - %s", areaCode, itemCode, docId));
		}
	}

	/**
	 * Example: with ten codes stored, adding menu-save removes the oldest one, and the message
	 * becomes the ten remaining codes, each followed by a comma, ending in menu-save,. The whole
	 * buffer is sent again on every event.
	 */
	private static void putInternalNstat(String areaCode, String itemCode) {
		String stateCode = String.format("%s-%s", areaCode, itemCode);
		nstatBuffer.add(stateCode);

		while (nstatBuffer.size() > NSTAT_MAX_COUNT) {
			nstatBuffer.remove(0);
		}

		StringBuilder totalNState = new StringBuilder();
		for (String ninternalState : nstatBuffer) {
			totalNState.append(ninternalState);
			totalNState.append(",");
		}

		NeloLog.putCustomMessage(NSTAT_KEY, totalNState.toString());
	}

	/**
	 * Asks the client to store the time of the last event.
	 */
	public static void close() {
		aceClient.saveLastEventTime();
	}
}
