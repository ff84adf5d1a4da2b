// Stand-in for the host platform: the in-memory store (entity name -> rows) behind the data helpers.
package kd.bos.orm;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private static long lastId;

    // 读入 JSON：实体名 -> 行；嵌套对象为引用，对象数组为分录
    public static void load(String json) {
        tables = new LinkedHashMap<>();
        lastId = 0L;
        JSON.parseObject(json, JSONReader.Feature.UseLongForInts).forEach((entity, rows) ->
                tables.put(entity, new ArrayList<>((DynamicObjectCollection) fromJson(entity, rows))));
        tables.values().forEach(rows -> rows.forEach(row -> lastId = Math.max(lastId, row.getLong("id"))));
    }

    // 每行一条记录
    public static String toJson() {
        return tables.entrySet().stream().map(table -> "  " + JSON.toJSONString(table.getKey()) + ": ["
                + table.getValue().stream().map(row -> "\n    " + JSON.toJSONString(toJson(row), "yyyy-MM-dd HH:mm:ss"))
                .collect(Collectors.joining(",")) + "\n  ]").collect(Collectors.joining(",\n", "{\n", "\n}"));
    }

    public static List<DynamicObject> rows(String entity) {
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        return rows(entity).stream().filter(row -> QFilter.test(filters, row)).collect(Collectors.toList());
    }

    // 新 id 大于读入数据中的所有 id
    public static long newId() {
        return ++lastId;
    }

    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, new ArrayList<>(rows)));
        return copy;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static DynamicObject copy(DynamicObject row) {
        return (DynamicObject) copyValue(row);
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            DynamicObject copy = new DynamicObject(row.getDynamicObjectType().getName());
            row.getDynamicObjectType().getProperties().forEach(p -> copy.set(p, copyValue(row.get(p))));
            return copy;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection copy = new DynamicObjectCollection(((DynamicObjectCollection) value).getEntryName());
            ((DynamicObjectCollection) value).forEach(row -> copy.add(copy(row)));
            return copy;
        }
        return value;
    }

    private static Object fromJson(String name, Object value) {
        if (value instanceof JSONObject) {
            DynamicObject row = new DynamicObject(name);
            ((JSONObject) value).forEach((k, v) -> row.set(k, fromJson(k, v)));
            return row;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.isEmpty() || array.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(name);
                array.forEach(v -> rows.add((DynamicObject) fromJson(name, v)));
                return rows;
            }
            return new ArrayList<>(array);
        }
        return value;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Map<String, Object> out = new LinkedHashMap<>();
            row.getDynamicObjectType().getProperties().forEach(p -> out.put(p, toJson(row.get(p))));
            return out;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(DataStore::toJson).collect(Collectors.toList());
        }
        return value;
    }
}
