/*
 * Checks and trims strings, treating null as empty.
 */
package jp.quatenex.android.commons.lang;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Whitespace counts here, so "  " is not empty, yet isNotBlank gives false for it.
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static String trimToNull(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        // " a " becomes "a", and input made only of spaces becomes null.
        return trimmed.length() == 0 ? null : trimmed;
    }
}
