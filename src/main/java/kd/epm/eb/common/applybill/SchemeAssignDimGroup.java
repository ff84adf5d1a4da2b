/*
 * Immutable filter over model, scheme, year, version and data type, built once and returned as is.
 */
package kd.epm.eb.common.applybill;

import kd.bos.orm.query.QFilter;

/**
 * 方案分配的维度组合：体系、方案、年度、版本、数据类型
 */
public class SchemeAssignDimGroup {
    private final QFilter filter;

    public SchemeAssignDimGroup(Long modelId, Long schemeId, Long yearId, Long versionId, Long dataTypeId) {
        // All five conditions are joined with and, so a row must match each id.
        filter = new QFilter("model", "=", modelId).and("scheme", "=", schemeId).and("year", "=", yearId)
                .and("version", "=", versionId).and("datatype", "=", dataTypeId);
    }

    // 属于该组合的行
    public QFilter toFilter() {
        return filter;
    }
}
