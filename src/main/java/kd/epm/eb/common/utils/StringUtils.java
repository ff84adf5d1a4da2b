/*
 * Null-or-empty checks; unlike StringUtil.isEmptyString, text made only of whitespace does not
 * count as empty.
 */
package kd.epm.eb.common.utils;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
