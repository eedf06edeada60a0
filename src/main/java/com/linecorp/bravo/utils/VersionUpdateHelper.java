/*
 * Detects whether the app's version code changed since the last recorded run by comparing it with
 * the code stored in preferences. checkVersionUpdate is meant to run off the main thread: it loads
 * the database container, reads both codes, and stores the current code whenever it differs. It
 * returns true only when a different non-zero code was stored before. instance() returns a single
 * lazily created helper.
 */
package com.linecorp.bravo.utils;

import android.content.Context;

import com.linecorp.bravo.infra.annotation.NotMainThread;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.utils.device.DeviceUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class VersionUpdateHelper {
    private static final LogObject LOG = new LogObject("version");
    private static VersionUpdateHelper instance = null;
    int curVersionCode = 0;
    private static Context context;
    public static void setContext(Context context){
    	VersionUpdateHelper.context = context;
    };
    
    private VersionUpdateHelper() {
    }

    public static VersionUpdateHelper instance() {
        if (instance == null) {
            instance = new VersionUpdateHelper();
        }
        return instance;
    }

    /**
     * update가 있는지 검사하는 함수.
     */
    @NotMainThread
    public boolean checkVersionUpdate() {
        DBContainer dbc = new DBContainer();
        BasicPreference bp = BasicPreference.instance();
        boolean isUpdate = false;
        try {
            if( AppConfig.isDebug() ) LOG.debug("=== checkVersionUpdate BEGIN ===");
            
            dbc.doLazyLoad();
            curVersionCode = DeviceUtils.getAppVersionCode();
            int latest = bp.getLatestAppVersionCode();
            if( AppConfig.isDebug() ) LOG.debug("=== latest ver: " + latest + " / current ver: " + curVersionCode + " ===");
            if (latest == curVersionCode) {
                return isUpdate;
            }
            // A stored 0 means no run was recorded yet. For example, stored 0 and current 42
            // stores 42 and returns false, while stored 41 and current 42 stores 42 and returns
            // true.
            if (latest == 0) { // 첫 실행 시
                bp.setLatestAppVersionCode(curVersionCode);
                return isUpdate;
            } else {
            	isUpdate = true;
                bp.setLatestAppVersionCode(curVersionCode);
            }

        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            // Runs on the early returns and after exceptions too, so the container is closed on
            // every path; an exception leaves the result false unless it was already set to true.
            dbc.close();
            if( AppConfig.isDebug() ) LOG.debug("=== checkVersionUpdate END ===");
        }
        
        return isUpdate;
    }
}
