/*
 * Wraps one central approval bill record and reads and writes its fields by name, so callers work
 * with typed values instead of field keys. The processplan entry rows become a map from user to
 * plan numbers and back. The report rows come back as ApproveBillEntry wrappers over the same row
 * objects. Every setter changes the wrapped object directly, and nothing is saved here.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 中央审批单(eb_centralappbill)
 */
public class ApproveBill {
    private final DynamicObject bill;

    public ApproveBill(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getDynamicObject() {
        return bill;
    }

    public Long getId() {
        return bill.getLong("id");
    }

    public String getBillNo() {
        return bill.getString("billno");
    }

    public Long getModel() {
        return bill.getLong("model");
    }

    public long getParentId() {
        return bill.getLong("parentid");
    }

    public AppBillStatusEnum getBillStatus() {
        // Maps the stored status code back to AppBillStatusEnum; setBillStatus writes the same
        // code from the enum's number.
        return AppBillStatusEnum.getByNumber(bill.getString("billstatus"));
    }

    public void setBillStatus(AppBillStatusEnum status) {
        bill.set("billstatus", status.getNumber());
    }

    public void setAuditor(Long auditor) {
        bill.set("auditor", auditor);
    }

    public void setAuditDate(Date auditDate) {
        bill.set("auditdate", auditDate);
    }

    public void setCurNode(String curNode) {
        bill.set("curnode", curNode);
    }

    /**
     * 用户 -> 处理方案编码，存于分录 processplan(user, plans 逗号分隔)
     */
    public Map<Long, Set<String>> getCentralProcessPlan() {
        Map<Long, Set<String>> plans = new HashMap<>(16);
        // Each row's plans text is split on commas, so "P1,P2" gives {P1, P2}; if two rows share a
        // user, the later row replaces the earlier one.
        bill.getDynamicObjectCollection("processplan").forEach(row ->
                plans.put(row.getLong("user"), new HashSet<>(Arrays.asList(row.getString("plans").split(",")))));
        return plans;
    }

    public void setCentralProcessPlan(Map<Long, Set<String>> plans) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("processplan");
        // Clearing first makes the map the whole new content: users absent from the map lose their
        // rows, and each set is joined back into one comma-separated text.
        rows.clear();
        plans.forEach((user, numbers) -> {
            DynamicObject row = rows.addNew();
            row.set("user", user);
            row.set("plans", String.join(",", numbers));
        });
    }

    public List<ApproveBillEntry> getApproveBillEntries() {
        return bill.getDynamicObjectCollection("centralapprptentity").stream().map(ApproveBillEntry::new).collect(Collectors.toList());
    }
}
