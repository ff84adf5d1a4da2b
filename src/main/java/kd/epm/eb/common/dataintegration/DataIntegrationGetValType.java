/*
 * Value-retrieval mode of an integration range, stored as a code that getTypeByVal maps back to
 * the constant.
 */
package kd.epm.eb.common.dataintegration;

/**
 * 集成范围的取值方式
 */
public enum DataIntegrationGetValType {
    // 按方案取值
    SCHEME("1");

    private final String val;

    DataIntegrationGetValType(String val) {
        this.val = val;
    }

    public static DataIntegrationGetValType getTypeByVal(String val) {
        for (DataIntegrationGetValType type : values()) {
            // Calls equals on the constant's code, so a null or unknown code returns null and does
            // not throw.
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
