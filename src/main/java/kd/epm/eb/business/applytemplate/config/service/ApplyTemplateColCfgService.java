/*
 * Maps an apply bill type number to a template form type through one shared instance.
 */
package kd.epm.eb.business.applytemplate.config.service;

import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;

public class ApplyTemplateColCfgService {
    private static final ApplyTemplateColCfgService INSTANCE = new ApplyTemplateColCfgService();

    public static ApplyTemplateColCfgService getInstance() {
        return INSTANCE;
    }

    public FormTypeEnum getFormTypeEnumByBillType(String billType) {
        // Only the apply number "1" gives APPLY; any other value, null included, gives AUDIT.
        return ApplyBillType.APPLY.getNumber().equals(billType) ? FormTypeEnum.APPLY : FormTypeEnum.AUDIT;
    }
}
