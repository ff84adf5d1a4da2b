/*
 * Examine check outcomes, each carrying a pass flag that callers test. NoPassIgnore, NoExamine and
 * Annotation count as passing, while NoPass and NoPassCanAnnotate do not.
 */
package kd.epm.eb.common.examine.enums;

/**
 * 勾稽检查结果
 */
public enum ExamineCheckResultEnum {
    // 通过
    Pass(true),
    // 未通过
    NoPass(false),
    // 未通过，可填写批注
    NoPassCanAnnotate(false),
    // 未通过，不影响提交
    NoPassIgnore(true),
    // 不检查
    NoExamine(true),
    // 批注通过
    Annotation(true);

    private final boolean pass;

    ExamineCheckResultEnum(boolean pass) {
        this.pass = pass;
    }

    public boolean isPass() {
        return pass;
    }
}
