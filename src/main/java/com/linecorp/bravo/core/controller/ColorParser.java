package com.linecorp.bravo.core.controller;

import android.graphics.Color;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class ColorParser {
    /** Log */
    private static final LogObject LOG = new LogObject("ColorParser");

    /**
     * 컬러 문자열을 integer 값으로 반환한다.
     *
     * @param colorString 컬러 문자열
     */
    public static int getColor(String colorString) {
        return getColor(colorString, Color.WHITE);
    }

    /**
     * 컬러 문자열을 integer 값으로 반환한다.
     *
     * @param colorString 컬러 문자열
     * @param defaultValue 변환 실패시 반환값
     */
    public static int getColor(String colorString, int defaultValue) {
        int color = defaultValue;
        if (!StringUtils.isEmpty(colorString)) {
            try {
                // The first character is dropped and alpha is forced opaque, so "#FF8800" gives
                // 0xFFFF8800. An empty, unparsable or overflowing value such as "#80FF0000" falls
                // back to defaultValue.
                color = 0xff000000 | Integer.parseInt(colorString.substring(1), 16);
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
        return color;
    }
}
