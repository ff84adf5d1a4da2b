/*
 * Rejects approval of central approval bills that are still in the saved status; bills in any
 * other status pass. Statuses for the whole batch come from a single query keyed by id. Each data
 * entity then looks up its own row and gets an error only when the stored status equals the SAVE
 * number.
 */
package kd.epm.eb.opplugin.centralapproval;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;

/**
 * 未提交过的中央审批单不能审批
 */
public class CentralApprovalValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 数据包可能只带部分字段，状态从单据读取
        Map<Long, DynamicObject> bills = QueryServiceHelper.query("eb_centralappbill", "id,billno,billstatus",
                new QFilter("id", "in", Stream.of(getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList())).toArray())
                .stream().collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The map is keyed by the queried id, so each entity finds the row for its own id.
            DynamicObject bill = bills.get(dataEntity.getDataEntity().getLong("id"));
            if (AppBillStatusEnum.SAVE.getNumber().equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadResFormat("单据“%1”未提交，不能审批。", "CentralApprovalValidator_0",
                        "epm-eb-opplugin", bill.getString("billno")));
            }
        }
    }
}
