/*
 * Built-in dimensions, each numbered with the same text as its constant name.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度
 */
public enum SysDimensionEnum {
    Metric("Metric"), Year("Year"), Version("Version"), DataType("DataType");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
