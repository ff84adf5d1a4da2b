/*
 * Two form types; the apply bill type maps to APPLY, others to AUDIT.
 */
package kd.epm.eb.common.applyTemplate.constants;

/**
 * 申请模板的表单类型：申请、审核
 */
public enum FormTypeEnum {
    APPLY, AUDIT
}
