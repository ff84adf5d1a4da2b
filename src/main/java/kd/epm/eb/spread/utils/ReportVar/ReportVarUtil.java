/*
 * Reads the report variables that match the group's filter into a map from variable number to a
 * one-entry map holding the value, the shape that MultiExamineCheckRequest.setVarValues accepts.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;

public class ReportVarUtil {
    /**
     * 报表变量(eb_reportvar)的取值：变量编码 -> {value}
     */
    public static Map<String, Map<String, String>> getVarInfo(SchemeAssignDimGroup group) {
        Map<String, Map<String, String>> vars = new HashMap<>(16);
        for (DynamicObject var : QueryServiceHelper.query("eb_reportvar", "number,value", group.toFilter().toArray())) {
            Map<String, String> setting = new HashMap<>(2);
            setting.put("value", var.getString("value"));
            // If two rows share a number, the later row replaces the earlier one.
            vars.put(var.getString("number"), setting);
        }
        return vars;
    }
}
