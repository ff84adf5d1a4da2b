/*
 * Events that can trigger an examine check; MultiExamineCheckRequest carries one of them.
 */
package kd.epm.eb.common.enums;

/**
 * 勾稽检查的触发事件
 */
public enum TriggerEventEnum {
    APPLY_CHECK
}
