/*
 * Static helpers that find the package of the app currently in front, choosing the method by
 * platform level. From Lollipop on, that is the first running process marked foreground; before
 * Lollipop, it is the top activity of the most recent running task. isPackageOfTopActivity
 * compares that name with the caller's own package and returns false when either name is unknown.
 */
package com.nhncorp.nstatlog.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ActivityUtils {
	
	private static final String TAG = "activityUtils";
	
	public static boolean isPackageOfTopActivity(Context context) {
		String topActPkgName = getTopActivityPackageName(context);
				
		if (topActPkgName != null) {
			String contextPkgName = context.getPackageName();
			
			if (contextPkgName != null) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format(
							"top activity package name : %s, context package name : %s",
							topActPkgName, contextPkgName));
				}
				return contextPkgName.equals(topActPkgName);
			}
		}

		return false;
	}

	public static String getTopActivityPackageName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return getTopActivityPackageNameOverLollipop(context);
		} else {
			return getTopActivityPackageNameUnderLollipop(context);
		}
	}

	@TargetApi(value=Build.VERSION_CODES.LOLLIPOP)
	public static String getTopActivityPackageNameOverLollipop(Context context) {
		ActivityManager activityManager = getActivityManager(context);

		if (activityManager == null) {
			return null;
		}

		String packageName = null;
		List<RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();

		if (appProcessInfoList == null || appProcessInfoList.size() == 0) {
			return null;
		}

		for (RunningAppProcessInfo processInfo : appProcessInfoList) {
			// The process name is returned as the package name. Only the first foreground process
			// in list order is taken, and null is returned if none is foreground.
			if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				packageName = processInfo.processName;
				break;
			}
		}

		return packageName;
	}

	public static String getTopActivityPackageNameUnderLollipop(Context context) {
		ComponentName topActivity = getTopActivityUnderLollipop(context);
		return topActivity == null ? null : topActivity.getPackageName();
	}

	public static ComponentName getTopActivityUnderLollipop(Context context) {
		ComponentName componentName = null;
		
		ActivityManager activityManager = getActivityManager(context);
		
		if (activityManager != null) {
			// Asking for at most one task returns only the most recent one; a null or empty list
			// leaves the result null.
			List<RunningTaskInfo> runningTask = activityManager.getRunningTasks(1);

			if (runningTask != null && runningTask.size() != 0) {
				componentName = runningTask.get(0).topActivity;
			}
		}
		
		return componentName;
	}

	/**
	 * The manager is looked up through the application context; a null manager makes both lookups
	 * return null.
	 */
	private static ActivityManager getActivityManager(Context context) {
		return (ActivityManager) context.getApplicationContext()
		.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
