/*
 * Central approval bill statuses with their stored codes, plus lookup from a code back to the
 * constant.
 */
package kd.epm.eb.common.centralapproval;

/**
 * 中央审批单状态
 */
public enum AppBillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDITED("C"), CANCEL("D");

    private final String number;

    AppBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static AppBillStatusEnum getByNumber(String number) {
        // Scans the four constants; an unknown code or null gives null, e.g. "B" gives SUBMIT.
        for (AppBillStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status;
            }
        }
        return null;
    }
}
