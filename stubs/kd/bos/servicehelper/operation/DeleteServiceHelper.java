// Stand-in for the host platform: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(DynamicObjectType type, Object[] ids) {
        delete(type.getName(), new QFilter("id", "in", ids).toArray());
    }

    public static void delete(String entityName, QFilter[] filters) {
        DataStore.rows(entityName).removeIf(row -> QFilter.test(filters, row));
    }
}
