/*
 * Checks that each approval bill's status permits the requested operation, using a table that maps
 * an operation key to its allowed status codes. validate adds one error for each bill that fails.
 * checkBillsValid runs the same check but stops at the first failure, so a caller can test a
 * batch, including whether it can be rejected. A submit flagged as a loop submit skips the check
 * entirely.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 审批单状态校验：A 暂存、B 已提交、C 已审核、D 已驳回
 */
public class ApproveBillValidator extends AbstractValidator {
    // 操作 -> 允许的单据状态
    private static final Map<String, String> ALLOWED_STATUS = new HashMap<>(16);
    static {
        // Each value is a string of single-letter codes tested with contains, so "AD" lets submit
        // run on statuses A and D.
        ALLOWED_STATUS.put("submit", "AD");
        ALLOWED_STATUS.put("delete", "AD");
        ALLOWED_STATUS.put("audit", "B");
        ALLOWED_STATUS.put("auditpass", "B");
        ALLOWED_STATUS.put("unsubmit", "B");
        ALLOWED_STATUS.put("unsubmit01", "B");
        ALLOWED_STATUS.put("unaudit", "C");
    }

    private final Map<String, String> variables;

    public ApproveBillValidator() {
        this(Collections.emptyMap());
    }

    public ApproveBillValidator(Map<String, String> variables) {
        this.variables = variables;
    }

    @Override
    public void validate() {
        // 循环提交不校验状态
        if ("submit".equals(getOperateKey()) && "true".equals(variables.get("loopSubmit"))) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String errMsg = checkStatus(dataEntity, getOperateKey());
            if (errMsg != null) {
                addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * @param operateKey 为 null 时校验能否驳回
     * @return 有不合法的单据时为 true，第一条提示放入 errMsg[0]
     */
    public boolean checkBillsValid(ExtendedDataEntity[] dataEntities, String operateKey, String[] errMsg) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null key takes the unsubmit rule, so only status B can be rejected.
            errMsg[0] = checkStatus(dataEntity, operateKey == null ? "unsubmit" : operateKey);
            if (errMsg[0] != null) {
                return true;
            }
        }
        return false;
    }

    private String checkStatus(ExtendedDataEntity dataEntity, String operateKey) {
        String allowed = ALLOWED_STATUS.get(operateKey);
        String status = dataEntity.getDataEntity().getString("billstatus");
        // Operations missing from the table pass for every status; an empty status fails any
        // listed operation.
        if (allowed == null || (!status.isEmpty() && allowed.contains(status))) {
            return null;
        }
        return ResManager.loadResFormat("审批单“%1”当前的状态不允许执行该操作。", "ApproveBillValidator_0", "epm-eb-opplugin", dataEntity.getBillNo());
    }
}
