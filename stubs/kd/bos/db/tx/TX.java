// Stand-in for the host platform: a transaction over the in-memory store; a marked rollback restores it.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class TX {
    static int depth;
    static boolean rollback;
    static Map<String, List<DynamicObject>> snapshot;

    public static TXHandle required(String name) {
        if (depth++ == 0) {
            snapshot = DataStore.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }
}
