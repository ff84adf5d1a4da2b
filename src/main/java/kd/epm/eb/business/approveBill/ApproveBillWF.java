/*
 * Checks the workflow service's approval records for a bill keyed by the bill id as a string.
 */
package kd.epm.eb.business.approveBill;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ApproveBillWF {
    // 审批流中是否已有审批记录
    public boolean hasApproveRecord(Long billId) {
        return !WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(billId)).isEmpty();
    }
}
