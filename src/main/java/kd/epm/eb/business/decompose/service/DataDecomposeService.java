/*
 * Updates decomposition adjustments tied to approve bills, through one shared instance.
 */
package kd.epm.eb.business.decompose.service;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;

public class DataDecomposeService {
    private static final DataDecomposeService INSTANCE = new DataDecomposeService();

    public static DataDecomposeService getInstance() {
        return INSTANCE;
    }

    // 审批单的分解调整置为驳回
    public void rejectAdjust(Set<Long> billIds) {
        // Each adjustment linked to a given bill gets status "D", the same code approve bills use
        // for reject.
        ApproveBillHelper.update("eb_decomposeadjust", new QFilter("approvebill", "in", billIds),
                adjust -> adjust.set("status", ApproveBillStatus.REJECT.getNumber()));
    }
}
