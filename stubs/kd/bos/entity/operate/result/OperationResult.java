// Stand-in for the host platform: an operation's outcome, read back by the caller.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();
    private String message;

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
