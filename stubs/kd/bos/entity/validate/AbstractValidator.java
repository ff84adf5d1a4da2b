// Stand-in for the host platform: the base of validators; the host drops the bills they report.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        errors.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                dataEntity.getRowIndex(), getClass().getSimpleName(), "", message, ErrorLevel.Error));
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
