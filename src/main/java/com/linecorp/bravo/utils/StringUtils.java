/*
 * Null-safe string equality: two nulls are equal, and null never equals a non-null.
 */
package com.linecorp.bravo.utils;

/**
 * 文字列ユーティリティ。Nullに対して検知できるようにする。
 */
public class StringUtils {

	public static boolean equals(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
