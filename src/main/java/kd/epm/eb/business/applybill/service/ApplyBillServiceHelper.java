/*
 * Builds, through one shared instance, a report check range from entry rows and a template's entry
 * columns.
 */
package kd.epm.eb.business.applybill.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.examine.request.ReportCheckRange;

public class ApplyBillServiceHelper {
    private static final ApplyBillServiceHelper INSTANCE = new ApplyBillServiceHelper();

    public static ApplyBillServiceHelper getInstance() {
        return INSTANCE;
    }

    // 无行时不检查
    public ReportCheckRange getReportCheckRang(List<Object[]> rows, EntryTemplateConfig templateConfig, Long modelId,
            Map<String, Long> dvyMembers, Long billId, boolean isApplyBill, boolean showSubtotal) {
        // Callers must handle null; otherwise, e.g., two rows give a range over those two rows and
        // the template's comma-listed columns.
        return rows.isEmpty() ? null : new ReportCheckRange(templateConfig.getEntryColumns(), rows);
    }
}
