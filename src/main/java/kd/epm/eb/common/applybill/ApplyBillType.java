/*
 * Apply bill types with string numbers; APPLY is matched by "1".
 */
package kd.epm.eb.common.applybill;

/**
 * 预算申请单类型
 */
public enum ApplyBillType {
    APPLY("1");

    private final String number;

    ApplyBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
