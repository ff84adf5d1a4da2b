/*
 * Report process states, each stored as the one-character code that getNumber returns.
 */
package kd.epm.eb.common.enums;

/**
 * 上报进程状态
 */
public enum BgTaskStateEnum {
    TEMPSAVE("1"), UNDERWAY("2"), COMPLETED("3"), INCOMPLETE("4");

    private final String number;

    BgTaskStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
