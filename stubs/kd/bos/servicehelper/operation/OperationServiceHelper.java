// Stand-in for the host platform: runs one operation of a plug-in on bills of the store, event by event.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    // fromList：如在列表上操作，数据包只带 id 和插件准备的字段；否则带整张单据
    public static OperationResult executeOperate(AbstractOperationServicePlugIn plugIn, String operationKey,
            String entityName, Object[] ids, OperateOption option, boolean fromList) {
        OperationResult result = new OperationResult();
        plugIn.initialize(option, result);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIn.onPreparePropertys(prepare);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "", new QFilter("id", "in", ids).toArray());
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            if (fromList) {
                bill = new DynamicObject(entityName);
                bill.set("id", bills[i].getPkValue());
                bill.set("billno", bills[i].get("billno"));
                bill.set("billstatus", bills[i].get("billstatus"));
                for (String field : prepare.getFieldKeys()) {
                    bill.set(field, bills[i].get(field));
                }
            }
            valid.add(new ExtendedDataEntity(bill, i, 0));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(addValidators);
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.initialize(valid.toArray(new ExtendedDataEntity[0]), operationKey);
            validator.validate();
            validator.getErrors().forEach(result::addErrorInfo);
            valid.removeIf(bill -> validator.getErrors().stream().anyMatch(err -> err.getDataEntityIndex() == bill.getDataEntityIndex()));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        if (!valid.isEmpty()) {
            plugIn.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel() || before.getValidExtDataEntities().isEmpty()) {
            result.setMessage(before.getCancelMessage());
            return result;
        }
        DynamicObject[] dataEntities = before.getValidExtDataEntities().stream()
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        try (TXHandle tx = TX.required("operation")) {
            try {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
                // The platform takes the operation type from the operation's settings; this stub
                // derives it from the key by dropping trailing digits, so "unaudit1" runs as
                // unaudit.
                execute(operationKey.replaceAll("\\d+$", ""), entityName, dataEntities);
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
            } catch (RuntimeException ex) {
                tx.markRollback();
                throw ex;
            }
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities));
        return result;
    }

    // 操作本身的工作，按操作类型（复制的操作在其类型的标识后带数字）
    private static void execute(String operationType, String entityName, DynamicObject[] dataEntities) {
        QFilter[] selected = new QFilter("id", "in", Stream.of(dataEntities).map(DynamicObject::getPkValue).toArray()).toArray();
        // Only delete, unaudit and unsubmit do any work here; other types such as submit or audit
        // leave the rows unchanged, whereas the platform saves the bills and moves their status
        // on.
        if ("delete".equals(operationType)) {
            DeleteServiceHelper.delete(entityName, selected);
        } else if ("unaudit".equals(operationType) || "unsubmit".equals(operationType)) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "", selected);
            Stream.of(rows).forEach(row -> row.set("billstatus", "A"));
            SaveServiceHelper.save(rows);
        }
    }
}
