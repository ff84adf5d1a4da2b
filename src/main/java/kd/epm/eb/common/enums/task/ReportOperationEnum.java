/*
 * Operations on a report; only submit is defined.
 */
package kd.epm.eb.common.enums.task;

/**
 * 上报操作
 */
public enum ReportOperationEnum {
    SUBMIT
}
