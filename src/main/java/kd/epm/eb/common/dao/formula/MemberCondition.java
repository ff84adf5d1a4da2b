/*
 * Mutable holder for the number of a member range condition.
 */
package kd.epm.eb.common.dao.formula;

/**
 * 成员范围条件
 */
public class MemberCondition {
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
