/*
 * Turns loosely typed field values into Long values and Long lists, falling back to 0 or to an
 * empty list.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ConvertUtils {
    // 空值或无法转换时为 0
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Numbers go through longValue, so 12.7 gives 12. Other values are parsed as text, so
            // " 42 " gives 42, while null becomes "null" and, like "abc", gives 0.
            return Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // 存为数组的 id 列表，无值时为空
    public static List<Long> toLongList(Object value) {
        return value instanceof List ? ((List<?>) value).stream().map(ConvertUtils::toLong).collect(Collectors.toList())
                : Collections.emptyList();
    }
}
