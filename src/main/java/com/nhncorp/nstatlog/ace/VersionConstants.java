package com.nhncorp.nstatlog.ace;

/**
 * Ace lib 버젼 관련 상수 
 */
public final class VersionConstants {
	/**
	 * Ace client 라이브러리 버젼.
	 * 
	 * 버젼 규칙 :
	 * <ul>
	 * <li> 표준 버젼 형식 (major.minor.patch) 준수 </li>
	 * </ul>
	 */
	public static final String ACE_CLIENT_VERSION = "2.1.2";
}
