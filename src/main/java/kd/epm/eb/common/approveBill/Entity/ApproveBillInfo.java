/*
 * Immutable snapshot of one approve bill record: its id, whether it is central, and the distinct
 * process ids in its entries.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审批单及其分录携带的上报进程
 */
public class ApproveBillInfo {
    private final Long billId;
    private final boolean centralBill;
    private final Set<Long> processIds;

    public ApproveBillInfo(DynamicObject bill) {
        billId = bill.getLong("id");
        centralBill = bill.getBoolean("iscentral");
        // Entries with reportprocess 0 carry no process and are dropped; duplicates collapse, e.g.
        // 5, 0, 5 give {5}.
        processIds = bill.getDynamicObjectCollection("entryentity").stream().map(entry -> entry.getLong("reportprocess"))
                .filter(id -> id != 0L).collect(Collectors.toSet());
    }

    public Long getBillId() {
        return billId;
    }

    public boolean isCentralBill() {
        return centralBill;
    }

    public Set<Long> getProcessIds() {
        return processIds;
    }
}
