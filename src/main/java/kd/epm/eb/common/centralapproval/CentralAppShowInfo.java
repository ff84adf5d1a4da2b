/*
 * Carries the set of apply bill ids that one central approval bill covers, keeping the set it was
 * given.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Set;

/**
 * 中央审批单所涵盖的申请单
 */
public class CentralAppShowInfo {
    private final Set<Long> applyBillIds;

    public CentralAppShowInfo(Set<Long> applyBillIds) {
        this.applyBillIds = applyBillIds;
    }

    public Set<Long> getApplyBillIds() {
        return applyBillIds;
    }
}
