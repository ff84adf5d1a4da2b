// Stand-in for the host platform: writes rows back to the in-memory store; a new row gets a fresh id.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            if (row.getLong("id") == 0L) {
                row.set("id", DataStore.newId());
            }
            List<DynamicObject> rows = DataStore.rows(row.getDynamicObjectType().getName());
            int index = IntStream.range(0, rows.size()).filter(i -> rows.get(i).getLong("id") == row.getLong("id"))
                    .findFirst().orElse(rows.size());
            if (index == rows.size()) {
                rows.add(DataStore.copy(row));
            } else {
                rows.set(index, DataStore.copy(row));
            }
        }
    }
}
