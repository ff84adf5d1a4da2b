/*
 * Runs AuditOp end to end on the loaded approval bill data. Each test runs one operation as a
 * given user on comma-separated bill ids. It then checks the bill statuses, the state of report
 * processes 501 to 505 and the rows left in related entities. Some error messages carry a bill id
 * prefix such as "1003:" and some do not.
 */
package kd.epm.eb.opplugin.ApproveBill;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.epm.eb.opplugin.OperationTestSupport.column;
import static kd.epm.eb.opplugin.OperationTestSupport.errors;
import static kd.epm.eb.opplugin.OperationTestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.eb.opplugin.OperationTestSupport;

// 数据见 example/approvebill.json：1001 主单(暂存，携带 501、502)，1002 中央审批单(驳回，503)，
// 1003 为 1001 的子单(已提交，504)，1004 中央审批单(已审核，505)，1005 携带已不存在的 599
class AuditOpTest {
    @BeforeEach
    void load() {
        OperationTestSupport.load("approvebill.json");
    }

    /**
     * Variables are passed as key=value texts such as "fromApprove=1".
     */
    private static List<String> run(String operation, long userId, String ids, String... variables) {
        return errors(OperationTestSupport.run(new AuditOp(), "eb_approvebill", operation, userId, false, ids, variables));
    }

    private static String status(long billId) {
        return row("eb_approvebill", billId).getString("billstatus");
    }

    // 上报进程 501~505 的 状态/审批单
    private static String processes() {
        // Each process shows as status/approvebill in id order, so index 3 of the split is process
        // 504, and 0 after the slash means no bill.
        return Stream.of(501L, 502L, 503L, 504L, 505L).map(id -> row("eb_reportprocess", id))
                .map(p -> p.getString("status") + "/" + p.getLong("approvebill")).collect(Collectors.joining(" "));
    }

    @Test
    void submitLinksCarriedProcessesAndDropsBillsOfWrongStatus() {
        // 1003 is already submitted, and submit allows only A and D, so only 1003 fails. 1001 and
        // the rejected 1002 move to B, and their processes get status 2 and a link to them.
        assertEquals(asList("1003:审批单“AB-001-1”当前的状态不允许执行该操作。"), run("submit", 7, "1001,1002,1003"));
        assertEquals("B B", status(1001) + " " + status(1002));
        assertEquals("2/1001 2/1001 2/1002 2/1003 3/1004", processes());
        assertEquals(emptyList(), column("eb_centralsubmitrecord", "id"));
        assertEquals(asList("1001", "1002"), column("eb_approvehistory", "approvebill"));
    }

    @Test
    void submitFromApproveRefusesGoneProcessesAndUndonePreTasks() {
        assertEquals(asList("提交单据“AB-001”失败，前置任务“目标下达”未完成。", "1005:所选单据引用的报表实例已不存在，不可提交"),
                run("submit", 7, "1001,1005", "fromApprove=1"));
        assertEquals("A", status(1001));
        row("eb_taskprocess", 61).set("status", "3");
        assertEquals(asList("1005:所选单据引用的报表实例已不存在，不可提交"), run("submit", 7, "1001,1005", "fromApprove=1"));
        assertEquals("B", status(1001));
        // 进程已不属于审批单的报表方案
        row("eb_reportprocess", 503).set("processtype", "1");
        assertEquals(asList("所选单据引用的报表实例已不存在，不可提交", "1002:所选单据引用的报表实例已不存在，不可提交"),
                run("submit", 7, "1002", "fromApprove=1"));
    }

    @Test
    void loopSubmitChangesNothing() {
        // The expected process string here is the loaded state, which shows that a loop submit
        // writes nothing, even for the already submitted 1003.
        assertEquals(emptyList(), run("submit", 7, "1001,1003", "loopSubmit=true"));
        assertEquals("A B", status(1001) + " " + status(1003));
        assertEquals("1/0 1/0 4/1002 2/1003 3/1004", processes());
        assertEquals(emptyList(), column("eb_approvehistory", "id"));
    }

    @Test
    void auditCompletesProcessesThenMainBillOnceAllSubBillsAre() {
        // Making 1005 a submitted child of 1001 keeps the main bill at A after only 1003 is
        // approved; the main bill reaches C once 1005 is audited too.
        row("eb_approvebill", 1005).set("parentid", 1001L);
        row("eb_approvebill", 1005).set("billstatus", "B");
        assertEquals(emptyList(), run("auditpass", 7, "1003"));
        assertEquals("C A", status(1003) + " " + status(1001));
        assertEquals("3/1003", processes().split(" ")[3]);
        assertEquals(emptyList(), run("audit", 7, "1005"));
        assertEquals("C", status(1001));
    }

    @Test
    void unauditRebuildsCentralRecordsResetsSplitTypeAndDropsSubBills() {
        row("eb_approvebill", 1001).set("billstatus", "C");
        row("eb_approvebill", 1004).set("splittype", "2");
        // After unaudit, central submit records exist for the central bills 1002 and 1004 with
        // processes 503 and 505. Sub bill 1003 is gone, yet its process 504 keeps status 2 and its
        // link to 1003.
        assertEquals(emptyList(), run("unaudit", 7, "1001,1004"));
        assertEquals("A A", status(1001) + " " + status(1004));
        assertEquals(asList("1002", "1004"), column("eb_centralsubmitrecord", "approvebill"));
        assertEquals(asList("503", "505"), column("eb_centralsubmitrecord", "reportprocess"));
        assertEquals("0 2", row("eb_approvebill", 1001).getString("splittype") + " " + row("eb_approvebill", 1004).getString("splittype"));
        assertNull(row("eb_approvebill", 1003));
        assertEquals(emptyList(), column("wf_task", "id"));
        assertEquals("4/1001 4/1001 4/1002 2/1003 4/1004", processes());
        assertEquals(asList("B", "D"), column("eb_decomposeadjust", "status"));
    }

    @Test
    void deleteOnlyByCreatorOrManagerAndNotWithSubmittedProcesses() {
        // User 9 may not delete 1001, while user 8 later deletes both bills; sub bill 1003
        // disappears along with 1001.
        assertEquals(asList("仅创建人和体系管理员可以删除单据。", "1001:仅创建人和体系管理员可以删除单据。"), run("delete", 9, "1001"));
        row("eb_reportprocess", 503).set("status", "2");
        // A submitted process on 1002 blocks the delete, and no history row is written.
        assertEquals(asList("审批单“AB-002”，存在状态为已提交或已审批的报表，请检查。"), run("delete", 9, "1002"));
        assertEquals(emptyList(), column("eb_approvehistory", "id"));
        row("eb_reportprocess", 503).set("status", "4");
        assertEquals(emptyList(), run("delete", 8, "1001,1002"));
        assertEquals(asList("1004", "1005"), column("eb_approvebill", "id"));
        assertEquals("4/0 4/0 4/0 2/1003 3/1004", processes());
        assertEquals(emptyList(), column("eb_approvedesc", "id"));
        assertEquals(emptyList(), column("eb_rejectopinion", "id"));
        assertEquals(asList("delete", "delete"), column("eb_approvehistory", "operation"));
    }

    @Test
    void withdrawDeletesBillWithoutApprovalRecordsElseItsAllocationOrgs() {
        // 1003 goes back to A and is kept. Later 1002, set to B and withdrawn by user 9, is
        // deleted. Process 503 then loses its link, and 504 drops to status 1 while still pointing
        // at 1003.
        assertEquals(emptyList(), run("unsubmit01", 7, "1003", "fromreport=fromreport"));
        assertEquals("A", status(1003));
        assertEquals(emptyList(), column("eb_bailorg", "id"));
        assertEquals(asList("D", "C"), column("eb_decomposeadjust", "status"));
        row("eb_approvebill", 1002).set("billstatus", "B");
        assertEquals(emptyList(), run("unsubmit01", 9, "1002", "fromreport=fromreport"));
        assertNull(row("eb_approvebill", 1002));
        assertEquals("1/0 1/0 4/0 1/1003 3/1004", processes());
        assertEquals(emptyList(), column("eb_approvedesc", "id"));
    }

    @Test
    void rejectSetsStatusAndRejectsMainBill() {
        // Rejecting sub bill 1003 also rejects main bill 1001 and sets process 504 to status 4.
        assertEquals(emptyList(), run("unsubmit", 7, "1003"));
        assertEquals("D D", status(1003) + " " + status(1001));
        assertEquals("4/1003", processes().split(" ")[3]);
        assertEquals(asList("unsubmit"), column("eb_approvehistory", "operation"));
    }

    @Test
    void checkOnRejectionCancelsForBillThatCannotBeRejected() {
        // 1001 is at status A and rejection needs B, so the run fails with an unprefixed message;
        // 1003 on its own passes.
        assertEquals(asList("审批单“AB-001”当前的状态不允许执行该操作。"), run("checkonrejection", 7, "1001,1003"));
        assertEquals(emptyList(), run("checkonrejection", 7, "1003"));
    }
}
