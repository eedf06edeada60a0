package com.nhncorp.nstatlog.ace;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * {@link SharedPreferences}를 사용하여 구현된
 * {@link ParamRepository}
 */
public class SharedPrefParamRepository implements ParamRepository {
	public static final String SHARED_PREF_NAME = "ace-param-repo";

	private static final String START_TIME_KEY = "time";
	private static final String TAG = "aceClient";

	private SharedPreferences pref;

	public SharedPrefParamRepository(Context context) {
		pref = context.getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * @return 저장된 최종 이벤트 발생 시점. 저장된 값이 없는 경우 -1 을 반환한다.
	 */
	@Override
	public long loadTime() {
		// -1 means nothing has been saved yet, so a saved time of -1 cannot be told apart from no
		// value.
		return pref.getLong(START_TIME_KEY, -1);
	}

	/**
	 * {@link AceFields#TIME}필드에 저장된 시점을 기록한다.
	 * 
	 * @param time
	 *            {@link AceFields#TIME}필드에 기록된 시점.
	 */
	@Override
	public void saveTime(long time) {
		// commit() writes synchronously and blocks the caller until the write is done. Its boolean
		// result is ignored, so a failed write goes unnoticed.
		pref.edit().putLong(START_TIME_KEY, time).commit();

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "startTime saved in SharedPreferences: " + time);
		}
	}
}
