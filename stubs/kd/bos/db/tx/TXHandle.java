// Stand-in for the host platform: the handle of a transaction opened by TX.required.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
        TX.rollback = true;
    }

    @Override
    public void close() {
        if (--TX.depth == 0 && TX.rollback) {
            DataStore.restore(TX.snapshot);
        }
    }
}
