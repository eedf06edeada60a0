package com.linecorp.bravo.infra.net;

import android.os.Build;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.bravo.infra.model.CustomLocale;
import com.linecorp.bravo.utils.device.DeviceUtils;
import com.linecorp.bravo.utils.device.SimInfo;

import java.util.Locale;

/**
 * Category : Network
 * <p/>
 * UserAgent 생성용 클래스
 */
public class UserAgentBuilder {

    /**
     * 커스텀 User-Agent 생성용 메소드
     * <p/>
     * 형식: appId/appVer (Linux; U; Android osVer; language-country; occ-simCountry; model Build/buildId)
     */
	public static String buildCustomUserAgent() {

		/**
		 * product token
		 */
        String appId = "androidapp.bravo";

		/**
		 * product version
		 */
		String appVer = DeviceUtils.getAppVersionName(BravoApplication.getContext(), null);

		/**
		 * os version
		 */
		String osVer = Build.VERSION.RELEASE;

		/**
		 * current locale
		 */
		Locale locale = CustomLocale.getDefaultLocale();

		/** os variant */
		String deviceName = Build.MODEL;
		String buildId = Build.ID;

        /** SIM 국가 코드 */
        String occ = SimInfo.getSimCountryIso();

		// The initial capacity only avoids regrowth. Longer model or version strings still fit.
		StringBuilder sb = new StringBuilder(128);
		sb.append(appId).append('/').append(appVer);
		sb.append(" (Linux; U; ").append("Android").append(' ').append(osVer);
		// Mapped Chinese locales already hold a hyphen in the language, giving "zh-hant-TW". A
		// locale without a country leaves a trailing hyphen, e.g. "en-".
		sb.append("; ").append(locale.getLanguage()).append('-').append(locale.getCountry());

        /** 여기서 occ 정보 추가 */
        sb.append("; ").append("occ").append('-').append(occ);

		sb.append("; ").append(deviceName).append(" Build/").append(buildId);
		sb.append(')');

		return sb.toString();
	}

}
