/*
 * Detaches report processes from their approval bill by loading them, setting approvebill to 0 and
 * saving them.
 */
package kd.epm.eb.common.reportprocess.utils;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;

public class ReportProcessUtil {
    // 解除上报进程与审批单的关联
    public static void deleteApproveBill(Set<Long> processIds) {
        ApproveBillHelper.update("eb_reportprocess", new QFilter("id", "in", processIds), process -> process.set("approvebill", 0L));
    }
}
