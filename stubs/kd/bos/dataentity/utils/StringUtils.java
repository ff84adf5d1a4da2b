// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {
    public static String join(Object[] array) {
        return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining());
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
