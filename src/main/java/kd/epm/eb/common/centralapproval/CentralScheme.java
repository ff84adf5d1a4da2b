/*
 * Wraps a central scheme record and returns its approvers field as a list of ids, which is empty
 * when the field is not a list.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 中央审批方案(eb_centralscheme)
 */
public class CentralScheme {
    private final DynamicObject scheme;

    public CentralScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public List<Long> getApprovers() {
        return ConvertUtils.toLongList(scheme.get("approvers"));
    }
}
