// Stand-in for the host platform: loads copies of rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    // 替身总是读出整行，selectProperties 不裁剪字段
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.find(entityName, filters).stream().map(DataStore::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] rows = load(entityName, "", new QFilter("id", "=", pk).toArray());
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The platform serves this from its cache; this stub loads fresh copies from the store on
     * every call.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entityName, selectProperties, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "", filters);
    }
}
