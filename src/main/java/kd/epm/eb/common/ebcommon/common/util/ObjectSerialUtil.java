/*
 * Parses JSON with fastjson into the generic type captured by the TypeReference and passes the
 * parser features through unchanged.
 */
package kd.epm.eb.common.ebcommon.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

public class ObjectSerialUtil {
    public static <T> T parseObject(String text, TypeReference<T> type, Feature[] features) {
        return JSON.parseObject(text, type, features);
    }
}
