/*
 * Wraps an approval plan record and exposes its number, which toString also returns, its
 * central-approval flag, the ids of its linked central plans, and its approvers grouped by type.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 审批方案(eb_centralappplan)：中央审批方案，或按类型列出的审批人(分录 approvers: type, approver)
 */
public class ApprovePlan {
    private final DynamicObject plan;

    public ApprovePlan(DynamicObject plan) {
        this.plan = plan;
    }

    public String getNumber() {
        return plan.getString("number");
    }

    public boolean isCenApprove() {
        return plan.getBoolean("cenapprove");
    }

    public List<Long> getCentralPlans() {
        return ConvertUtils.toLongList(plan.get("centralplans"));
    }

    public Map<ApproverTypeEnum, List<ApproverDto>> getApprovers() {
        // The type text of each row must equal a constant name of ApproverTypeEnum or valueOf
        // throws; a type with no rows has no key in the map.
        return plan.getDynamicObjectCollection("approvers").stream().collect(Collectors.groupingBy(
                row -> ApproverTypeEnum.valueOf(row.getString("type")),
                Collectors.mapping(row -> new ApproverDto(row.getLong("approver")), Collectors.toList())));
    }

    @Override
    public String toString() {
        return getNumber();
    }
}
