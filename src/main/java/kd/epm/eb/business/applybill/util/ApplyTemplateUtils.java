/*
 * Wraps an application template record in an entry configuration and reads a bill's entry rows as
 * plain value arrays.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class ApplyTemplateUtils {
    public static EntryTemplateConfig convertToBaseConfig(DynamicObject template, FormTypeEnum formType, IModelCacheHelper modelCache,
            Map<String, Map<String, String>> dimValSetting) {
        // The configuration reads its table and columns from this same record on each getter call.
        return new EntryTemplateConfig(template);
    }

    // 分录表中属于该申请单的行，按所给列取值
    public static List<Object[]> getEntityData(String entryTable, Long billId, List<String> columns) {
        // Columns are joined with commas as the select list, and each row becomes an array in
        // column order, e.g. columns [a, b] give {a, b} values per row.
        return QueryServiceHelper.query(entryTable, String.join(",", columns), new QFilter("bill", "=", billId).toArray())
                .stream().map(row -> columns.stream().map(row::get).toArray()).collect(Collectors.toList());
    }
}
