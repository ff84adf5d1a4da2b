/*
 * Approval-bill utilities shared through one instance: writing approval history rows, looking up
 * creators and linked report processes, resetting or deleting data tied to rejected bills, rolling
 * child status up to the parent bill and abandoning workflow instances. Child bills point to their
 * parent through parentid, where 0 means no parent. Process links come from two sources kept apart
 * here: the approvebill field on eb_reportprocess and the entries read by
 * ApproveBillHelper.queryBill.
 */
package kd.epm.eb.business.approvetype;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.UserUtils;

public class ApproveUtils {
    private static final ApproveUtils INSTANCE = new ApproveUtils();
    /**
     * Approve bill entity shared by the queries and updates below.
     */
    private static final String BILL = "eb_approvebill";

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    // 审批历史，并记下单据携带的上报进程
    public void addHistoryApproveRecord(Set<Long> billIds, String operation, String operationName) {
        // Reads only the fields the history rows copy; queryBill supplies the processes each bill
        // carries.
        DynamicObjectCollection bills = QueryServiceHelper.query(BILL, "id, billno, eborgid, orgviewid", new QFilter("id", "in", billIds).toArray());
        saveHistory(bills, operation, operationName, ApproveBillHelper.queryBill(billIds));
    }

    /**
     * The given rows must carry id, billno, eborgid and orgviewid, since saveHistory reads them;
     * an empty map gives each history row an empty process set.
     */
    public void addHistoryApproveRecordWithoutRefer(Set<Long> billIds, DynamicObjectCollection bills, String operation, String operationName) {
        saveHistory(bills, operation, operationName, Collections.emptyMap());
    }

    /**
     * Builds one eb_approvehistory row per bill and saves them all in one call, with the current
     * user as operator.
     */
    private void saveHistory(DynamicObjectCollection bills, String operation, String operationName, Map<Long, ApproveBillInfo> refer) {
        SaveServiceHelper.save(bills.stream().map(bill -> {
            DynamicObject history = new DynamicObject("eb_approvehistory");
            history.set("approvebill", bill.getLong("id"));
            history.set("billno", bill.getString("billno"));
            history.set("eborgid", bill.getLong("eborgid"));
            history.set("orgviewid", bill.getLong("orgviewid"));
            history.set("operation", operation);
            history.set("operationname", operationName);
            history.set("operator", UserUtils.getUserId());
            history.set("operatetime", TimeServiceHelper.now());
            // A bill missing from refer gets an empty set rather than null.
            ApproveBillInfo info = refer.get(bill.getLong("id"));
            history.set("reportprocess", info == null ? Collections.emptySet() : info.getProcessIds());
            return history;
        }).toArray(DynamicObject[]::new));
    }

    /**
     * Bills not found are absent from the map, so it may have fewer keys than ids given.
     */
    public Map<Long, Long> queryApproveBillCreateId(Set<Long> billIds) {
        Map<Long, Long> creators = new HashMap<>(16);
        QueryServiceHelper.query(BILL, "id,creator", new QFilter("id", "in", billIds).toArray())
                .forEach(bill -> creators.put(bill.getLong("id"), bill.getLong("creator")));
        return creators;
    }

    // 随审批单提交的上报进程
    public Set<Long> getApproveReportProcessIds(Set<Long> billIds) {
        // Looks the link up from the process side, unlike getApproveRefReportProcessIds, which
        // reads bill entries.
        return QueryServiceHelper.query("eb_reportprocess", "id", new QFilter("approvebill", "in", billIds).toArray())
                .stream().map(process -> process.getLong("id")).collect(Collectors.toSet());
    }

    // 审批单分录携带的上报进程
    public Set<Long> getApproveRefReportProcessIds(Set<Long> billIds) {
        // Entries of all bills merge into one set, so a process carried by two bills appears once.
        return ApproveBillHelper.queryBill(billIds).values().stream().flatMap(info -> info.getProcessIds().stream())
                .collect(Collectors.toSet());
    }

    // 携带的上报进程中仍存在的
    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(Set<Long> billIds) {
        // Each surviving row becomes a ReportProcess holding only its id, keyed by that id.
        return QueryServiceHelper.query("eb_reportprocess", "id", new QFilter("id", "in", getApproveRefReportProcessIds(billIds)).toArray())
                .stream().map(process -> new ReportProcess(process.getLong("id"))).collect(Collectors.toMap(ReportProcess::getId, process -> process));
    }

    // 审批单及其子审批单携带的上报进程
    public Set<Long> getApproveRefReportProcessInfoWithAllEntity(Set<Long> billIds) {
        // Copies the input so the caller's set is not changed; e.g. bill 1 with sub-bills 2 and 3
        // collects processes from all three.
        Set<Long> allBillIds = new HashSet<>(billIds);
        allBillIds.addAll(ApproveBillHelper.getSubApproveBillIdLists(billIds));
        return getApproveRefReportProcessIds(allBillIds);
    }

    public void updateRejectBillStatus(Set<Long> billIds, Set<Long> processIds) {
        // Sets the given processes back to INCOMPLETE by process id; bill rows are not changed
        // here.
        ApproveBillHelper.update("eb_reportprocess", new QFilter("id", "in", processIds),
                process -> process.set("status", BgTaskStateEnum.INCOMPLETE.getNumber()));
    }

    public void deleteRefApproveDesc(Set<Long> processIds) {
        // Deletes approval descriptions by process, not by bill.
        DeleteServiceHelper.delete("eb_approvedesc", new QFilter("reportprocess", "in", processIds).toArray());
    }

    public void deleteRejectOpinions(Set<Long> billIds) {
        // Deletes reject opinions linked to the given bills.
        DeleteServiceHelper.delete("eb_rejectopinion", new QFilter("approvebill", "in", billIds).toArray());
    }

    public void deleteRelBailOrg(Set<Long> billIds) {
        // Deletes eb_bailorg rows linked to the given bills.
        DeleteServiceHelper.delete("eb_bailorg", new QFilter("approvebill", "in", billIds).toArray());
    }

    // 子审批单都已审核的主审批单置为已审核
    public void updateMainApproveStatus(Set<Long> billIds) {
        // Distinct parent ids of the given bills; parentid 0 marks a top-level bill and is
        // skipped, so top-level bills trigger nothing.
        Set<Long> mainIds = QueryServiceHelper.query(BILL, "parentid", new QFilter("id", "in", billIds).toArray())
                .stream().map(bill -> bill.getLong("parentid")).filter(id -> id != 0L).collect(Collectors.toSet());
        for (Long mainId : mainIds) {
            // Reads all children of the parent, not only the given ones; e.g. children 5 and 6
            // with only 5 at "C" leave the parent unchanged.
            boolean allAudited = QueryServiceHelper.query(BILL, "billstatus", new QFilter("parentid", "=", mainId).toArray())
                    .stream().allMatch(sub -> ApproveBillStatus.AUDIT.getNumber().equals(sub.getString("billstatus")));
            if (allAudited) {
                ApproveBillSubmitHelper.getInstance().updateBillStatus(Collections.singleton(mainId), ApproveBillStatus.AUDIT.getNumber());
            }
        }
    }

    // 子审批单被驳回时，其主审批单也置为驳回
    public void checkAndRejectMainBill(Long billId, String opinion) {
        DynamicObject bill = QueryServiceHelper.queryOne(BILL, "parentid", new QFilter("id", "=", billId).toArray());
        // A missing or top-level bill changes nothing; otherwise the parent is set to "D" whatever
        // its other children's status.
        if (bill != null && bill.getLong("parentid") != 0L) {
            ApproveBillSubmitHelper.getInstance().updateBillStatus(Collections.singleton(bill.getLong("parentid")),
                    ApproveBillStatus.REJECT.getNumber());
        }
    }

    public void updateApproveSplitBillType(Set<Long> billIds) {
        // Every given bill gets splittype "0".
        ApproveBillHelper.update(BILL, new QFilter("id", "in", billIds), bill -> bill.set("splittype", "0"));
    }

    public void stopBillFlowInstance(Set<Long> billIds) {
        // One abandon call per bill, keyed by the bill id as a string.
        billIds.forEach(billId -> WorkflowServiceHelper.abandonFlow(String.valueOf(billId)));
    }
}
