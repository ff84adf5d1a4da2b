/*
 * Integration scheme kinds stored as codes "1" to "3"; getTypeByVal returns the matching constant,
 * or null for a null or unknown code.
 */
package kd.epm.eb.common.dataintegration;

/**
 * 集成方案类型：自定义、总账、合并
 */
public enum IntegrationSchemeType {
    CUSTOM("1"), GL("2"), BCM("3");

    private final String val;

    IntegrationSchemeType(String val) {
        this.val = val;
    }

    public static IntegrationSchemeType getTypeByVal(String val) {
        for (IntegrationSchemeType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
