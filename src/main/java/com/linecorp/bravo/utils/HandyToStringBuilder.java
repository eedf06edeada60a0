/*
 * Builds a debug string for any object by reflecting over the fields that its own class declares.
 * The output is the canonical class name, an opening bracket, one tab-indented "name:value" line
 * per field, and a closing bracket. Inherited fields are not visited. accept skips static fields,
 * transient fields and fields whose names contain '$'.
 */
package com.linecorp.bravo.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.quatenex.android.commons.lang.LogObject;

public class HandyToStringBuilder {
    private static final String BRACKET_OPEN = "[";
    private static final String BRACKET_CLOSE = "]";
    private static final LogObject LOG = new LogObject("ycon");
    private static final char INNER_CLASS_SEPARATOR_CHAR = '$';
    
    public static String toString(Object obj) {
        StringBuffer sb = new StringBuffer();
        
        // A null obj throws NullPointerException here.
        final Class<?> reflector = obj.getClass();
        sb.append(reflector.getCanonicalName());
        sb.append(BRACKET_OPEN);
        sb.append("\n");
        final Field[] fields = reflector.getDeclaredFields();
        // Makes private fields readable, so f.get can read them.
        AccessibleObject.setAccessible(fields, true);
        for (Field f : fields) {
            try {
                if (accept(f)) {
                    Object o = f.get(obj);
                    sb.append("\t");
                    sb.append(f.getName());
                    sb.append(":");
                    if (null != o) {
                        // Values use their own toString, so an int field count of 3 prints as
                        // "count:3"; null prints as "(null)".
                        sb.append(o);
                    } else {
                        sb.append("(null)");
                    }
                    sb.append("\n");
                }
            } catch (IllegalAccessException e) {
                LOG.error("", e);
            }
        }
        sb.append(BRACKET_CLOSE);
        
        return sb.toString();
    }

    private static boolean accept(final Field field) {
        // All three tests must pass: the name has no '$', and the field is neither transient nor
        // static.
        return field.getName().indexOf(INNER_CLASS_SEPARATOR_CHAR) == -1 &&
               !Modifier.isTransient(field.getModifiers()) &&
               !Modifier.isStatic(field.getModifiers()) ;
    }
}
