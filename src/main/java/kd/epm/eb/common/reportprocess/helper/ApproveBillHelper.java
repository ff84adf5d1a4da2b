/*
 * Static helpers over approval bills. They load bills into ApproveBillInfo objects keyed by id,
 * find direct child bills through parentid, and offer a generic load-change-save routine that also
 * serves other entities.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

public class ApproveBillHelper {
    public static Map<Long, ApproveBillInfo> queryBill(Set<Long> billIds) {
        // Loads only id, iscentral and the entry reportprocess field; bill ids are unique, so
        // toMap meets no duplicate keys.
        return Stream.of(BusinessDataServiceHelper.load("eb_approvebill", "id,iscentral,entryentity.reportprocess",
                new QFilter("id", "in", billIds).toArray())).map(ApproveBillInfo::new)
                .collect(Collectors.toMap(ApproveBillInfo::getBillId, info -> info));
    }

    public static Set<Long> getSubApproveBillIdLists(Set<Long> billIds) {
        // Goes one level down only: children of the children are not included.
        return QueryServiceHelper.query("eb_approvebill", "id", new QFilter("parentid", "in", billIds).toArray())
                .stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    }

    // 按条件读出、修改并保存
    public static void update(String entity, QFilter filter, Consumer<DynamicObject> change) {
        // Every row passes through change, and then all rows are saved in one call; when no row
        // matches, an empty array reaches the save.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "", filter.toArray());
        Stream.of(rows).forEach(change);
        SaveServiceHelper.save(rows);
    }
}
