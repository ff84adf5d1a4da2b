/*
 * Reads data behind apply bills through one shared instance: the year, version and data type
 * members set on a bill, the templates a scheme assigns to an organization, and entry rows per
 * template. The last gathers rows for every covered bill through ApplyTemplateUtils.getEntityData,
 * using each template's entry table and columns.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;

public class BgApplyBillUtils {
    private static final BgApplyBillUtils INSTANCE = new BgApplyBillUtils();

    public static BgApplyBillUtils getInstance() {
        return INSTANCE;
    }

    // 单据上的年度、版本、数据类型成员
    public Map<String, Long> selectDVYOnBillObj(DynamicObject bill) {
        // Capacity 4 holds the three entries.
        Map<String, Long> members = new HashMap<>(4);
        // Keys are system dimension numbers, not the bill's field names.
        members.put(SysDimensionEnum.Year.getNumber(), bill.getLong("year"));
        members.put(SysDimensionEnum.Version.getNumber(), bill.getLong("version"));
        members.put(SysDimensionEnum.DataType.getNumber(), bill.getLong("datatype"));
        return members;
    }

    // 方案下分配给该组织(orgs)的申请模板
    public Set<Long> getTemplateByOrg(Long orgId, Long schemeId, Long modelId) {
        // Templates are loaded from cache by model and scheme, then kept only when their orgs
        // multi-value contains orgId; ids are returned as a set.
        return BusinessDataServiceHelper.loadFromCache("eb_applytemplate", new QFilter("model", "=", modelId).and("scheme", "=", schemeId).toArray())
                .values().stream().filter(template -> ConvertUtils.toLongList(template.get("orgs")).contains(orgId))
                .map(template -> template.getLong("id")).collect(Collectors.toSet());
    }

    // 模板编码 -> 所涵盖申请单在该模板分录表中的行
    public Map<String, List<Object[]>> getAuditBillData(CentralAppShowInfo showInfo, String billNumber,
            Map<String, EntryTemplateConfig> templateConfigMap, boolean withSubtotal) {
        Map<String, List<Object[]>> data = new HashMap<>(16);
        // Each template is read for every covered bill, appending bill by bill, so the first
        // bill's rows come first.
        templateConfigMap.forEach((number, config) -> {
            List<Object[]> rows = new ArrayList<>(16);
            showInfo.getApplyBillIds().forEach(billId ->
                    rows.addAll(ApplyTemplateUtils.getEntityData(config.getEntryTable(), billId, config.getEntryColumns())));
            // Templates without rows are left out, so a missing key means no data; e.g. two
            // templates, one with rows, give a one-entry map.
            if (!rows.isEmpty()) {
                data.put(number, rows);
            }
        });
        return data;
    }
}
