/*
 * Wraps central approval bill records as ApproveBill objects, loads one by filter and saves a set
 * back, through one shared instance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;

public class ApproveBillUtil {
    private static final ApproveBillUtil INSTANCE = new ApproveBillUtil();

    public static ApproveBillUtil getInstance() {
        return INSTANCE;
    }

    public ApproveBill createApproveBill(DynamicObject bill) {
        return new ApproveBill(bill);
    }

    public ApproveBill getApproveBill(QFilter filter) {
        // The filter must match at least one record: the first loaded one is taken, and an empty
        // result makes the index throw.
        return createApproveBill(BusinessDataServiceHelper.load("eb_centralappbill", "", filter.toArray())[0]);
    }

    public void save(Set<ApproveBill> bills) {
        // Saves the underlying records of all bills in one call.
        SaveServiceHelper.save(bills.stream().map(ApproveBill::getDynamicObject).toArray(DynamicObject[]::new));
    }
}
