/*
 * Treats both null and 0 as no id, which matches ConvertUtils.toLong returning 0 for unreadable
 * values.
 */
package kd.epm.eb.common.utils;

public class IDUtils {
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static Long toLong(Object id) {
        return ConvertUtils.toLong(id);
    }
}
