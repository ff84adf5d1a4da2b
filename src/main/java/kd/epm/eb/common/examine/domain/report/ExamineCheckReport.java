/*
 * Holds the examine check result of one report; whether the report counts as passing comes from
 * the result's own pass flag.
 */
package kd.epm.eb.common.examine.domain.report;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * 一张报表的勾稽检查结果
 */
public class ExamineCheckReport {
    private final ExamineCheckResultEnum examineCheckResultEnum;

    public ExamineCheckReport(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }
}
