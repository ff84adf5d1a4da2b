/*
 * Keeps submit records in step with the report processes an approve bill carries, through two
 * static methods.
 */
package kd.epm.eb.common.approveBill;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

/**
 * 中央审批单的子流程上报记录
 */
public class CentralBillRptSubmitHelper {
    private static final String ENTITY = "eb_centralsubmitrecord";

    // 重建：每个携带的上报进程一条
    public static void buildSubmitRecord(ApproveBillInfo billInfo) {
        // Deleting first means the rebuild leaves no records for processes the bill no longer
        // carries; e.g. carrying {7, 8} ends with two records.
        delSubmitRecord(Collections.singleton(billInfo.getBillId()));
        // A bill carrying no processes ends with no records.
        SaveServiceHelper.save(billInfo.getProcessIds().stream().map(processId -> {
            DynamicObject record = new DynamicObject(ENTITY);
            record.set("approvebill", billInfo.getBillId());
            record.set("reportprocess", processId);
            return record;
        }).toArray(DynamicObject[]::new));
    }

    public static void delSubmitRecord(Set<Long> billIds) {
        // Deletes by bill id for all given bills.
        DeleteServiceHelper.delete(ENTITY, new QFilter("approvebill", "in", billIds).toArray());
    }
}
