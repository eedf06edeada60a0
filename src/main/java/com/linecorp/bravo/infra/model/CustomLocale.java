/*
 * Lists the languages the app supports, each with its Java Locale, a nation code and a language
 * code sent to the API. getDefaultLocale looks up the device's default Locale in a lazily built
 * map of known Locale keys. On a match it returns a new Locale made from the entry's API language
 * code and its own country. Any Locale with no key is returned unchanged.
 */
package com.linecorp.bravo.infra.model;

import java.util.HashMap;
import java.util.Locale;

public enum CustomLocale {
	
	ENGLISH(Locale.US, "EN", "en"),
	JAPANESE(Locale.JAPAN, "JA", "ja"),
	TAIWAN(Locale.TAIWAN, "ZH-Hant", "zh-hant"),
	CHINA(Locale.CHINA, "ZH-Hans", "zh-hans"),
	KOREAN(Locale.KOREA, "KR", "ko"),
	SPANISH(new Locale("es", "ES"), "ES", "es"),
	THAILAND(new Locale("th", "TH"), "TH", "th"),
	INDONESIAN(new Locale("in", "ID"), "ID", "in"),
	MALAY(new Locale("ms", "MY"), "MY" , "ms"),
	VIETNAMESE(new Locale("vi", "VI"), "VI", "vi"),
	BRASILEIRO(new Locale("pt", "BR"), "pt-BR", "pt-br"),
	PORTUGUESE(new Locale("pt", "PT"), "pt-PT", "pt-pt"),
	HINDI(new Locale("hi", "IN"), "IN", "hi"),
	RUSSIAN(new Locale("ru","RU"), "RU", "ru"),
	FRENCH(Locale.FRANCE, "FR", "fr"),
	ITALIANO(new Locale("it", "IT"), "it", "it"),
	DEUTSCH(new Locale("de", "DE"), "de", "de");
	
	/**
	 * 언어 정보 
	 */
	public final Locale locale;
	
	/**
	 * 국가 코드 
	 */
	public final String nationCode;
	
	/**
	 * API용 언어 코드
	 */
	public final String languageCodeForApi;
	
	private CustomLocale (Locale locale, String nationCode, String languageCodeForApi) {
		this.locale = locale;
		this.nationCode = nationCode;
		this.languageCodeForApi = languageCodeForApi;
	}
	
	
	/**
	 * Holds null until the first getDefaultLocale call fills it through initLocaleMap; nothing
	 * else writes it.
	 */
	private static HashMap<Locale, CustomLocale> defaultLocaleMap;

	/**
	 * 디바이스 locale 정보로부터 기본 Locale 정보를 돌려준다.
	 *
	 * @return Locale
	 */
	public static Locale getDefaultLocale() {

		// The map is built on the first call only; later calls reuse it.
		if (defaultLocaleMap == null) {
			initLocaleMap();
		}

		Locale locale = Locale.getDefault();

		// The lookup uses Locale equality, so language and country must both match a key exactly.
		// en_US has no key, so it falls through unchanged, and so does es_MX.
		CustomLocale defaultLocaleType = defaultLocaleMap.get(locale);

		// Example: Locale.JAPANESE (ja, no country) maps to JAPANESE and comes back as ja with
		// country JP. vi_VN maps to VIETNAMESE and takes country VI from that entry's locale.
		return defaultLocaleType != null ?
				new Locale(defaultLocaleType.languageCodeForApi, defaultLocaleType.locale.getCountry())
				: locale;

	}

	/**
	 * Locale-CustomLocale 매핑 맵을 생성한다.
	 *
	 */
	private static void initLocaleMap() {
		// Each language has a key with its country and, for most, a key with no country, so a
		// device that sets only a language still matches.
		defaultLocaleMap = new HashMap<Locale, CustomLocale>();

		defaultLocaleMap.put(Locale.JAPAN, JAPANESE);
		defaultLocaleMap.put(Locale.JAPANESE, JAPANESE);

		defaultLocaleMap.put(Locale.KOREA, KOREAN);
		defaultLocaleMap.put(Locale.KOREAN, KOREAN);

		defaultLocaleMap.put(Locale.CHINA, CHINA);
		defaultLocaleMap.put(Locale.CHINESE, CHINA);
		defaultLocaleMap.put(Locale.SIMPLIFIED_CHINESE, CHINA);
		defaultLocaleMap.put(Locale.PRC, CHINA);

		defaultLocaleMap.put(Locale.TAIWAN, TAIWAN);
		defaultLocaleMap.put(Locale.TRADITIONAL_CHINESE, TAIWAN);


		defaultLocaleMap.put(new Locale("th", "TH"), THAILAND);
		defaultLocaleMap.put(new Locale("th", ""), THAILAND);

		defaultLocaleMap.put(Locale.FRANCE, FRENCH);
		defaultLocaleMap.put(Locale.FRENCH, FRENCH);

		defaultLocaleMap.put(new Locale("es", "ES"), SPANISH);
		defaultLocaleMap.put(new Locale("es", "US"), SPANISH);
		defaultLocaleMap.put(new Locale("es", ""), SPANISH);

		// Indonesian uses the language code "in" here, both in the keys and in the enum entry.
		defaultLocaleMap.put(new Locale("in", "IN"), INDONESIAN);
		defaultLocaleMap.put(new Locale("in", "ID"), INDONESIAN);
		defaultLocaleMap.put(new Locale("in", ""), INDONESIAN);

		// A bare "pt" resolves to BRASILEIRO; only pt_PT reaches PORTUGUESE.
		defaultLocaleMap.put(new Locale("pt", "BR"), BRASILEIRO);
		defaultLocaleMap.put(new Locale("pt", ""), BRASILEIRO);

		defaultLocaleMap.put(new Locale("hi", "IN"), HINDI);
		// hi_ID is mapped to HINDI even though the HINDI entry's own country is IN.
		defaultLocaleMap.put(new Locale("hi", "ID"), HINDI);
		defaultLocaleMap.put(new Locale("hi", ""), HINDI);

		defaultLocaleMap.put(new Locale("ru", "RU"), RUSSIAN);
		defaultLocaleMap.put(new Locale("ru", ""), RUSSIAN);

		defaultLocaleMap.put(new Locale("ms", "MY"), MALAY);
		defaultLocaleMap.put(new Locale("ms", ""), MALAY);

		defaultLocaleMap.put(new Locale("vi", "VN"), VIETNAMESE);
		defaultLocaleMap.put(new Locale("vi", ""), VIETNAMESE);

		defaultLocaleMap.put(new Locale("pt", "PT"), PORTUGUESE);

		defaultLocaleMap.put(new Locale("it", "IT"), ITALIANO);
		defaultLocaleMap.put(new Locale("it", ""), ITALIANO);

		defaultLocaleMap.put(new Locale("de", "DE"), DEUTSCH);
		defaultLocaleMap.put(new Locale("de", ""), DEUTSCH);

	}

}
