// Stand-in for the host platform: one error of a bill in an operation.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String message;

    /**
     * Unlike the platform's class, this stub drops errorCode, rowIndex, validatorKey, title and
     * level and keeps only pkValue, dataEntityIndex and message.
     */
    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String validatorKey,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }
}
