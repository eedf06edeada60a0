/*
 * Initializes NeloLog once, and only if it is not already set up. executeExceptionSafely puts the
 * project id and version name into fields of the command, and onResult passes them to
 * NeloLog.init. Developer builds use the beta project and trim the version name.
 */
package com.linecorp.bravo.infra.line;

import android.app.Activity;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.bravo.utils.device.DeviceUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.nhncorp.nelo2.android.NeloLog;

public class NeloHelper {
	public static void init(final Activity owner) {
		if (!NeloLog.isInit()) { // Nelo가 초기화 되어 있지 않은 경우
			new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				String appVersionName;
				String projectAppId;

				@Override
				public boolean executeExceptionSafely() throws Exception {
					projectAppId = "YOUR_NELO_PROJECT_ID_REAL";

					appVersionName = DeviceUtils.getAppVersionName(owner, null);
					// developer의 경우 NELO 프로젝트 이름 처리한다.
					if (BravoApplication.isDeveloperVersion(owner)) {
						projectAppId = "YOUR_NELO_PROJECT_ID_BETA";

						// Example: 1.2.0-BETA becomes 1.2.0; a suffix found at index 0 is not cut,
						// because the index must be above 0.
						int index = appVersionName.indexOf("-BETA");
						// -BETA가 있으면 자른다.
						if (index > 0) {
							appVersionName = appVersionName.substring(0, index);
						}

						// -STAGE가 있으면 자른다.
						index = appVersionName.indexOf("-STAGE");
						if (index > 0) {
							appVersionName = appVersionName.substring(0, index);
						}
					}
					return true;
				}

				// Runs whatever isSuccess is, using the fields as executeExceptionSafely left
				// them.
				@Override
				public void onResult(boolean isSuccess, Exception exception) {
					// 실제 Nelo 연동 처리
					NeloLog.init(owner.getApplication(), "log-collector.example", 10006,
							projectAppId, appVersionName);
				}
			}).execute();
		}
	}
}
