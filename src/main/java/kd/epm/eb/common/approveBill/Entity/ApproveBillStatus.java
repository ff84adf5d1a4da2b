/*
 * Codes written to and compared with status fields by the approval utilities.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单状态
 */
public enum ApproveBillStatus {
    AUDIT("C"), REJECT("D");

    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
