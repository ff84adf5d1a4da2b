/*
 * Reads one central approval record by bill number and saves sets of records back to
 * eb_centralapprecord, through one shared instance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveRecord;

public class ApproveRecordUtil {
    private static final ApproveRecordUtil INSTANCE = new ApproveRecordUtil();

    public static ApproveRecordUtil getInstance() {
        return INSTANCE;
    }

    public ApproveRecord getApproveRecord(String billNo) {
        DynamicObject[] records = BusinessDataServiceHelper.load("eb_centralapprecord", "", new QFilter("billno", "=", billNo).toArray());
        // No match returns null; with several matches only the first loaded record is used.
        return records.length == 0 ? null : new ApproveRecord(records[0]);
    }

    public void saveApproveRecord(Set<ApproveRecord> records) {
        // All records are saved in one call from their underlying objects.
        SaveServiceHelper.save(records.stream().map(ApproveRecord::getDynamicObject).toArray(DynamicObject[]::new));
    }
}
