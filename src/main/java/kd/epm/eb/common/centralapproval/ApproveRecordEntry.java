/*
 * Wraps one approval record row and names the approver, admin org, node, status, date and plans
 * through setters that write straight into the row.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审批记录的一条：审批人在某节点的审批
 */
public class ApproveRecordEntry {
    private final DynamicObject entry;

    public ApproveRecordEntry() {
        // Starts a fresh row; it joins a record only when ApproveRecord.getDynamicObject copies
        // the wrapper list into that record's entries.
        this(new DynamicObject("entryentity"));
    }

    public ApproveRecordEntry(DynamicObject entry) {
        this.entry = entry;
    }

    public DynamicObject getDynamicObject() {
        return entry;
    }

    public void setPlans(String plans) {
        entry.set("plans", plans);
    }

    public void setApprover(Long approver) {
        entry.set("approver", approver);
    }

    public void setAdminOrg(Long adminOrg) {
        entry.set("adminorg", adminOrg);
    }

    public void setApproveNode(String approveNode) {
        entry.set("approvenode", approveNode);
    }

    public void setApproveNodeNumber(String approveNodeNumber) {
        entry.set("approvenodenumber", approveNodeNumber);
    }

    public void setApproveStatus(String approveStatus) {
        entry.set("approvestatus", approveStatus);
    }

    public void setApproveDate(Date approveDate) {
        entry.set("approvedate", approveDate);
    }
}
