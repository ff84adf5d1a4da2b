/*
 * Wraps one report row of a central approval bill and reads its summary bill number and report
 * bill number from the row.
 */
package kd.epm.eb.common.centralapproval;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 中央审批单的报表行
 */
public class ApproveBillEntry {
    private final DynamicObject entry;

    public ApproveBillEntry(DynamicObject entry) {
        this.entry = entry;
    }

    public String getSumBillNo() {
        return entry.getString("sumbillno");
    }

    public String getReportBillNo() {
        return entry.getString("reportbillno");
    }
}
