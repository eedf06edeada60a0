/*
 * Wires the settings page and its version check. The constructor gives every child of the settings
 * list a touch listener that shows the pressed state at once. It also attaches click handlers to
 * the version, terms, privacy and license rows, fills in the version name and, in debug builds
 * only, shows a row that opens the debug screen. getNotice fetches app info through LANHelper, and
 * its callback keeps appInfoData and toggles the new-version marker. Tapping the version row
 * relies on that data: without it, a network error dialog replaces the update or up-to-date
 * dialog.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.bravo.activity.setting.SettingsOpenSourceLicenseActivity;
import com.linecorp.bravo.activity.test.TestDebugActivity;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.infra.line.LANHelper;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.utils.AppUpdateChecker;
import com.linecorp.bravo.utils.CustomAlertDialog;
import com.linecorp.bravo.utils.CustomToastHelper;
import com.linecorp.bravo.utils.TouchHelper;
import com.linecorp.bravo.utils.device.DeviceUtils;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

public class MainSettingsController {
	private static final String MARKET_PACKAGE_NAME = "com.android.vending";
	static final LogObject LOG = new LogObject("ycon");
	/**
	 * Set by the terms, privacy and license handlers. While it is true those three handlers do
	 * nothing, so one tap opens at most one of their screens until the flag is cleared.
	 */
	public boolean isLockClick = false;// prevent repeat click
	private Activity owner;
	/**
	 * Stays null until a notice request succeeds with app info; every version dialog path checks
	 * it.
	 */
	private AppInfoData appInfoData = null;
	private LineNoticeCallback<UnifiedNotices> lineNoticeCallback = new LineNoticeCallback<UnifiedNotices>() {
		@Override
		public void onResult(boolean result, NoticeCallbackResult<UnifiedNotices> noticeCallbackResult) {
			// A failed request leaves appInfoData and the marker untouched.
			if (result) {
				View newVersionImage = owner.findViewById(R.id.main_settings_new_version);
				UnifiedNotices unifiedResult = noticeCallbackResult.getData();

				LOG.error("newCountResult:" + unifiedResult.newCountResult);

				// app Info
				if (unifiedResult.appInfoResult) {
					appInfoData = unifiedResult.appInfo;
					boolean needUpdate = AppUpdateChecker.checkUpdateNecessary(owner, appInfoData);
					if (needUpdate) {
						// An update for which isUserCheckNewVersion reports true at this version
						// is treated as not needed, so the marker stays hidden.
						if (AppUpdateChecker.isUserCheckNewVersion(appInfoData.version)) {
							needUpdate = false;
						}
					}
					// Only reached with app info, so a failed app-info part keeps the marker's
					// earlier visibility.
					newVersionImage.setVisibility(needUpdate ? View.VISIBLE : View.GONE);
				} else {
					LOG.warn("LineNoticeCallback-appInfoResult is false:" + unifiedResult.appInfoError.getLocalizedMessage());
				}
			}

		}
	};

	public MainSettingsController(Activity owner, View rootView) {
		this.owner = owner;
		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.main_settings_linear_layout);
		// Only direct children get the listener; views nested inside a row keep their own touch
		// handling.
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			linearLayout.getChildAt(i).setOnTouchListener(noPressDelayTouchListener);
		}

		// version
		rootView.findViewById(R.id.main_settings_version).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickVersion();
			}
		});
		// term
		rootView.findViewById(R.id.main_settings_terms_of_use).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTerms();
			}
		});
		// privacy
		rootView.findViewById(R.id.main_settings_privacy_policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPrivacy();
			}
		});
		// opensource
		rootView.findViewById(R.id.main_settings_open_source_license).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOpenSourceLicense();
			}
		});

		// set version name
		String appVersion = DeviceUtils.getAppVersionName(owner, null);

		((TextView) rootView.findViewById(R.id.main_settings_version_code)).setText(appVersion);

		if (AppConfig.isDebug()) {
			rootView.findViewById(R.id.main_settings_debug_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.main_settings_debug_info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TestDebugActivity.startActivity(MainSettingsController.this.owner);
				}
			});
		}
	}

	/**
	 * The marker is hidden before any check, so it goes away even when the dialog that follows
	 * reports an error.
	 */
	private void onClickVersion() {
		NStatHelper.sendEvent("Setting", "set", "versionbutton");
		// 收起下方的new字樣
		owner.findViewById(R.id.main_settings_new_version).setVisibility(View.GONE);
		if (appInfoData != null) {
			boolean needUpdate = AppUpdateChecker.checkUpdateNecessary(owner, appInfoData);
			if (needUpdate) {
				// 把最新的版本的更新狀態設為已讀取
				BasicPreference.instance().setLatestVersion(appInfoData.version);
				showVersionUpdateDialog();
			} else {
				showVersionNormalDialog();
			}
		} else {
			showVersionFailDialog();
		}
	}

	private void onClickTerms() {
		if (!isLockClick) {
			isLockClick = true;
			NStatHelper.sendEvent("Setting", "set", "termbutton");
			LANHelper.showTermsBoard();
		}
	}

	private void onClickPrivacy() {
		if (!isLockClick) {
			isLockClick = true;
			NStatHelper.sendEvent("Setting", "set", "privacybutton");
			LANHelper.showPrivacyBoard();
		}
	}

	private void onClickOpenSourceLicense() {
		if (!isLockClick) {
			isLockClick = true;
			NStatHelper.sendEvent("Setting", "set", "opensourcelicense");
			SettingsOpenSourceLicenseActivity.startActivity(owner);
		}
	}

	public void getNotice() {
		LANHelper.getNotice(true, lineNoticeCallback);

	}

	private void showVersionUpdateDialog() {
		// Does nothing when appInfoData is null, so the update dialog needs a prior successful
		// notice.
		if (appInfoData != null) {
			String msg = String.format(owner.getString(R.string.alert_is_not_latest_version_do_you_want_update), appInfoData.version);
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
			builder.setMessage(msg).setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// If the market app package is among the activities that can view the
						// link, the intent is pinned to it; otherwise any handler may open it.
						Uri uri = Uri.parse(appInfoData.marketAppLink);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						List<ResolveInfo> list = owner.getPackageManager().queryIntentActivities(intent, 0);
						for (int i = 0, count = list.size(); i < count; i++) {
							ResolveInfo info = list.get(i);
							if (info.activityInfo.packageName != null && info.activityInfo.packageName.equalsIgnoreCase(MARKET_PACKAGE_NAME)) {
								intent.setPackage(MARKET_PACKAGE_NAME);
								break;
							}
						}

						// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						owner.startActivity(intent);
					} catch (Exception e) {
						// No link, or no app to open it: the user is told that nothing opened.
						CustomToastHelper.showErrorMessage(R.string.temporary_error, e);
					}
				}
			}).setNegativeButton(R.string.Cancel, null).show();
		}
	}

	private void showVersionNormalDialog() {
		if (appInfoData != null) {
			String msg = String.format(owner.getString(R.string.alert_is_latest_version), appInfoData.version);
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
			builder.setMessage(msg).setPositiveButton(R.string.confirm, null).show();
		}
	}

	private void showVersionFailDialog() {
		// Shown when no app info has been received yet, either because no request was made or
		// because none succeeded.
		CustomAlertDialog.show(owner, R.string.alert_error_network_default, R.string.confirm, null);
	}

	/**
	 * The pressed state goes on at ACTION_DOWN. It goes off when a move leaves the view's area, or
	 * on ACTION_UP or ACTION_CANCEL. The event still goes to the view's own onTouchEvent, so its
	 * click listener fires, and that call's return value decides whether later events arrive.
	 */
	private View.OnTouchListener noPressDelayTouchListener = new View.OnTouchListener() {
		/**
		 * 不設定click會造成onPressed有輕微的delay
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					break;
				case MotionEvent.ACTION_MOVE:
					if (!TouchHelper.containsViewArea(v, event)) {
						v.setPressed(false);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					break;
				}

			return v.onTouchEvent(event);
		}
	};
}
