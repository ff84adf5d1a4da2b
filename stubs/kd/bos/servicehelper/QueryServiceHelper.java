// Stand-in for the host platform: flat rows keyed by the selected names; a reference gives its id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        for (DynamicObject row : DataStore.find(entityName, filters)) {
            DynamicObject flat = result.addNew();
            // Each name is looked up as written; the platform's "field as alias" form is not
            // parsed here.
            for (String field : selectFields.split(",")) {
                Object value = row.get(field.trim());
                flat.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
