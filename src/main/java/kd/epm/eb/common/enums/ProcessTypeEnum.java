/*
 * Report process types; ReportProcessQuoteService matches the getNumber code against the
 * processtype field.
 */
package kd.epm.eb.common.enums;

/**
 * 上报进程类型：任务、报表方案、申请
 */
public enum ProcessTypeEnum {
    TASK("1"), REPORT("2"), APPLY("3");

    private final String number;

    ProcessTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
