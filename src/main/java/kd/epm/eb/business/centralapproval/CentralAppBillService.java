/*
 * Central approval bill service shared as one instance: it supplies the current user id, resolves
 * a bill's approval plans from a comma-separated number list, and works out which apply bills a
 * central bill covers.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.utils.UserUtils;

public class CentralAppBillService {
    private static final CentralAppBillService INSTANCE = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return INSTANCE;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public List<ApprovePlan> getPlanByCenApproveBill(ApproveBill bill, String planNumbers) {
        // Numbers are split on commas and deduplicated, e.g. "P1,P2,P1" gives {P1, P2}; spaces are
        // kept, so "P1, P2" looks up " P2".
        return ApprovePlanUtil.getInstance().getApprovePlansByNumber(new HashSet<>(Arrays.asList(planNumbers.split(","))), bill.getModel());
    }

    /**
     * 中央审批单涵盖的申请单：所选的申请单，未选时为报表行的申请单
     */
    public CentralAppShowInfo getCenAppInfosByEntity2(DynamicObject bill, Long collectOrgId, List<Long> templateIds, Long modelId,
            Long bizCtrlRangeId, boolean onlyAudit, Set<Long> selAppBills, Long schemeId, boolean withData) {
        // A non-empty selection is used as is and no query runs.
        if (!selAppBills.isEmpty()) {
            return new CentralAppShowInfo(selAppBills);
        }
        // Report bill numbers of the centralapprptentity rows are matched against
        // eb_bgapplybill.billnumber; numbers with no apply bill drop out, and duplicates collapse.
        Set<String> billNumbers = bill.getDynamicObjectCollection("centralapprptentity").stream()
                .map(row -> row.getString("reportbillno")).collect(Collectors.toSet());
        return new CentralAppShowInfo(QueryServiceHelper.query("eb_bgapplybill", "id", new QFilter("billnumber", "in", billNumbers).toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet()));
    }
}
