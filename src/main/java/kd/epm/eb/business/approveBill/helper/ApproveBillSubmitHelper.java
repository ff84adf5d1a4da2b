/*
 * Writes status changes through ApproveBillHelper.update, through one shared instance, either onto
 * report processes carried by approve bills or onto the approve bills themselves.
 */
package kd.epm.eb.business.approveBill.helper;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;

public class ApproveBillSubmitHelper {
    private static final ApproveBillSubmitHelper INSTANCE = new ApproveBillSubmitHelper();

    public static ApproveBillSubmitHelper getInstance() {
        return INSTANCE;
    }

    // 审批单携带的上报进程：更新状态并关联到该审批单
    public void updateRptProcess(Set<Long> billIds, BgTaskStateEnum state, OperateOption option, OperationResult result) {
        // Each bill from queryBill triggers its own update over only its entries' process ids, so
        // each process is linked to the bill that carries it.
        for (ApproveBillInfo info : ApproveBillHelper.queryBill(billIds).values()) {
            ApproveBillHelper.update("eb_reportprocess", new QFilter("id", "in", info.getProcessIds()), process -> {
                process.set("status", state.getNumber());
                process.set("approvebill", info.getBillId());
            });
        }
    }

    public void updateBillStatus(Set<Long> billIds, String status) {
        // Every matching bill gets the same billstatus value, e.g. AUDIT's "C".
        ApproveBillHelper.update("eb_approvebill", new QFilter("id", "in", billIds), bill -> bill.set("billstatus", status));
    }
}
