/*
 * Read-only view whose getters read fields from the template record on each call.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申请模板(eb_applytemplate)的分录配置：分录表及其列
 */
public class EntryTemplateConfig {
    private final DynamicObject template;

    public EntryTemplateConfig(DynamicObject template) {
        this.template = template;
    }

    public Long getTemplateID() {
        return template.getLong("id");
    }

    public String getNumber() {
        return template.getString("number");
    }

    public String getEntryTable() {
        return template.getString("entrytable");
    }

    public List<String> getEntryColumns() {
        // A comma list, e.g. "a,b" gives [a, b]; the list is fixed-size and spaces around commas
        // stay in the names.
        return Arrays.asList(template.getString("entrycolumns").split(","));
    }
}
