/*
 * Exercises AuditOp on central approval bills in several situations. It covers approval with a
 * workflow task id, batch approval from a list, refusals, ending the apply bills, and the examine
 * (勾稽) check. Each test reloads centralapproval.json, so rows changed by one test start fresh in
 * the next. Operations run as user 7 through run. Outcomes are read back as error lists, "status
 * auditor" strings of bills, and flattened entries of the approval records. The anonymous
 * IFormView records every notification in tips and answers page-cache reads with sourceFrom.
 */
package kd.epm.eb.opplugin.centralapproval;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.epm.eb.opplugin.OperationTestSupport.column;
import static kd.epm.eb.opplugin.OperationTestSupport.errors;
import static kd.epm.eb.opplugin.OperationTestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.DataStore;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.epm.eb.opplugin.OperationTestSupport;

// 数据见 example/centralapproval.json：2001 主单(任务 850，下一节点为结束)，2002 子单(任务 851)，
// 2003 未提交，2004 已作废；申请单 3001(申请)、3002(汇总，选了 3001)；规则：金额合计不超过预算合计
class AuditOpTest {
    /**
     * Holds every tip and success message in the order they are shown; tests compare the whole
     * list or pick one by index.
     */
    private final List<String> tips = new ArrayList<>();
    /**
     * Stays null unless a test sets it; the page cache below hands it back for any key.
     */
    private String sourceFrom;
    private final IFormView view = new IFormView() {
        @Override
        public void showTipNotification(String message) {
            tips.add(message);
        }

        @Override
        public void showSuccessNotification(String message) {
            tips.add(message);
        }

        @Override
        public IPageCache getPageCache() {
            // The key is ignored, so a test that sets sourceFrom to "excel" changes every cache
            // read the check makes.
            return key -> sourceFrom;
        }
    };

    @BeforeEach
    void load() {
        OperationTestSupport.load("centralapproval.json");
    }

    private static List<String> run(String operation, boolean fromList, String ids, String... variables) {
        // User 7 is the approver that the data's plans and roles are built around.
        return errors(OperationTestSupport.run(new AuditOp(), "eb_centralappbill", operation, 7, fromList, ids, variables));
    }

    private static String bill(long billId) {
        DynamicObject bill = row("eb_centralappbill", billId);
        // A bill with no auditor gives a trailing space, for example "B " for a submitted bill
        // that is not approved.
        return bill.getString("billstatus") + " " + bill.getString("auditor");
    }

    // 审批记录各条：方案 审批人 组织 节点 节点编码 状态
    private static List<String> recordEntries() {
        // The entries of all records are joined in store order, one space-separated string per
        // entry, so an empty field shows as two adjacent spaces.
        return DataStore.rows("eb_centralapprecord").stream().flatMap(record -> record.getDynamicObjectCollection("entryentity").stream())
                .map(e -> String.join(" ", e.getString("plans"), e.getString("approver"), e.getString("adminorg"),
                        e.getString("approvenode"), e.getString("approvenodenumber"), e.getString("approvestatus")))
                .collect(Collectors.toList());
    }

    @Test
    void auditPassRecordsApprovalAndEndsBillWithItsApplyBills() {
        // Both bills are sent, but only 2003 is refused, with its pk as prefix; 2001 is still
        // approved in the same call.
        assertEquals(asList("2003:单据“CA-003”未提交，不能审批。"), run("auditpass", false, "2001,2003", "taskid=850"));
        // The entry reads plan P1, approver 7, organization 5, node name 财务审批, node number node2
        // and status 0.
        assertEquals(asList("P1 7 5 财务审批 node2 0"), recordEntries());
        // The next node of task 850 is the end, so the bill reaches status C with auditor 7.
        assertEquals("C 7", bill(2001));
        assertEquals("", row("eb_centralappbill", 2001).getString("curnode"));
        // Both apply bills follow the finished central bill to status D with auditor 7.
        assertEquals(asList("D 7", "D 7"), DataStore.rows("eb_bgapplybill").stream()
                .map(b -> b.getString("billstatus") + " " + b.getString("auditor")).collect(Collectors.toList()));
    }

    @Test
    void batchApprovalKeepsNodePlansWhoseApproversIncludeUser() {
        // P1 用户 7，P2 角色 3(含 7)，P3 中央方案 700(只有 9)
        assertEquals(emptyList(), run("auditpass", true, "2001", "taskid=850"));
        // P3 is dropped both from the record entry and from the bill's processplan, so what is
        // left is P1 and P2 joined by a comma.
        assertEquals(asList("P1,P2 7 5 财务审批 node2 0"), recordEntries());
        assertEquals(asList("P1,P2"), row("eb_centralappbill", 2001).getDynamicObjectCollection("processplan").stream()
                .map(p -> p.getString("plans")).collect(Collectors.toList()));
    }

    @Test
    void subBillBeforeLastNodeAppendsRecordAndLeavesApplyBills() {
        assertEquals(emptyList(), run("auditpass", false, "2002", "taskid=851"));
        // A second pass on the same task appends a second identical entry instead of replacing the
        // first.
        assertEquals(emptyList(), run("auditpass", false, "2002", "taskid=851"));
        assertEquals(asList("P2 7 5 部门审批 node1 0", "P2 7 5 部门审批 node1 0"), recordEntries());
        // node1 is not the last node, so the bill stays at B, and only the auditor is set.
        assertEquals("B 7", bill(2002));
        assertEquals(asList("B", "B"), column("eb_bgapplybill", "billstatus"));
    }

    @Test
    void nodeInsideTheEngineComesFromTheExecution() {
        // 引擎内的执行实例已到 node9，任务行仍为 node2
        row("wf_execution", 860).set("activityid", "flow_node9");
        // With a command context present, the node is expected to come from execution 860 (node9),
        // as the record check below shows.
        Context.setCommandContext(new CommandContext());
        try {
            assertEquals(emptyList(), run("auditpass", false, "2001", "taskid=850"));
        } finally {
            // The context is static, so it is cleared even on failure to keep it from leaking into
            // other tests.
            Context.setCommandContext(null);
        }
        assertEquals(asList("P1 7 5 财务审批 node9 0"), recordEntries());
        assertEquals("C 7", bill(2001));
    }

    @Test
    void auditPassRefusals() {
        // Without a taskid variable nothing is recorded and no error is returned.
        assertEquals(emptyList(), run("auditpass", false, "2001"));
        assertEquals(emptyList(), recordEntries());
        // A voided bill throws instead of being reported as a per-bill error.
        assertEquals("不能审批已作废的单据！", assertThrows(KDBizException.class, () -> run("auditpass", false, "2004", "taskid=850")).getMessage());
        // 主单无报表行：已保存的审批单随事务回滚
        row("eb_centralappbill", 2001).getDynamicObjectCollection("centralapprptentity").clear();
        assertEquals("获取审批单据单据体数据失败。", assertThrows(KDBizException.class, () -> run("auditpass", false, "2001", "taskid=850")).getMessage());
        // The rollback restores the bill to B with no auditor and leaves no record entry.
        assertEquals("B ", bill(2001));
        assertEquals(emptyList(), recordEntries());
        row("eb_centralappbill", 2001).getDynamicObjectCollection("processplan").clear();
        // A bill without approval plans throws before anything is recorded.
        assertEquals("审批方案信息为空。", assertThrows(KDBizException.class, () -> run("auditpass", false, "2001", "taskid=850")).getMessage());
    }

    @Test
    void auditEndFinishesApplyBillsOnly() {
        // Ending without a task sets both apply bills to D but leaves their auditor empty and
        // writes no record.
        assertEquals(emptyList(), run("auditend", false, "2001"));
        assertEquals(asList("D", "D"), column("eb_bgapplybill", "billstatus"));
        assertEquals(asList("", ""), column("eb_bgapplybill", "auditor"));
        assertEquals(emptyList(), recordEntries());
    }

    /**
     * Calls examineCheck2 directly for one bill, with the bill type that AuditOp derives from the
     * same row.
     */
    private boolean check(long billId, IFormView formView) {
        AuditOp op = new AuditOp();
        DynamicObject bill = row("eb_centralappbill", billId);
        return op.examineCheck2(Collections.singletonList(bill), formView, op.getBillTypeWithShowParam(bill));
    }

    @Test
    void examineCheckOfApplyBillRows() {
        // 3001：金额 150 超过预算 140
        assertFalse(check(2001, view));
        assertEquals(asList("勾稽检查未通过。"), tips);
        // The same failing data passes when no view is given, and no tip can be shown.
        assertTrue(check(2001, null));
        row("eb_examinerule", 730).set("result", "NoPassCanAnnotate");
        // NoPassCanAnnotate still fails, but it adds a different tip as the second entry.
        assertFalse(check(2001, view));
        assertEquals("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。", tips.get(1));
        row("eb_applyentry", 721).set("budget", 70L);
        tips.clear();
        // With entry 721's budget raised, the amount no longer exceeds the budget total, so the
        // check passes and shows no tip.
        assertTrue(check(2001, view));
        assertEquals(emptyList(), tips);
    }

    @Test
    void examineCheckOfCollectedBillsAndIgnorableResults() {
        // 首行为汇总单 3002，检查其所选的 3001
        row("eb_centralappbill", 2001).getDynamicObjectCollection("centralapprptentity").get(0).set("reportbillno", "AP-002");
        row("eb_examinerule", 730).set("result", "NoPassIgnore");
        // The ignorable failure still returns false while sourceFrom is unset.
        assertFalse(check(2001, view));
        sourceFrom = "excel";
        // With sourceFrom "excel" the same data passes. Across both calls three tips appear, in
        // the order asserted below.
        assertTrue(check(2001, view));
        assertEquals(asList("勾稽检查未通过(不影响提交)。", "勾稽检查未通过(不影响提交)。", "勾稽检查已通过。"), tips);
        row("eb_examinerule", 730).set("result", "Annotation");
        tips.clear();
        // An Annotation result passes without any tip.
        assertTrue(check(2001, view));
        assertEquals(emptyList(), tips);
    }
}
