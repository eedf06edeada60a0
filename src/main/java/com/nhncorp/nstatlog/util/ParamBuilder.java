/*
 * Turns name-value pairs into a LinkedHashMap that keeps the order they were given in.
 */
package com.nhncorp.nstatlog.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds ordered, changeable name-value maps such as request headers.
 */
public class ParamBuilder {

    public static class Pair {
        final String name;
        final Object value;

        Pair(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public static Pair pair(String name, Object value) {
        return new Pair(name, value);
    }

    public static Map<String, Object> newParams(Pair... pairs) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (Pair pair : pairs) {
            // A repeated name replaces the value but keeps its first place, so a=1, b=2, a=3 gives
            // {a=3, b=2}.
            params.put(pair.name, pair.value);
        }
        return params;
    }
}
