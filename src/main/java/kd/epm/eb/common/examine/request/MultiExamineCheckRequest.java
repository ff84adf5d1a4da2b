/*
 * Mutable request that describes an examine check over several reports of one model: who runs it,
 * which event triggered it, the process type, the check ranges and the variable values. Callers
 * fill the fields through setters; only the model id and the range list have getters in this
 * class.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;

/**
 * 勾稽检查请求：体系下的多张报表
 */
public class MultiExamineCheckRequest {
    private Long executorId;
    private Long modelId;
    private TriggerEventEnum triggerEvent;
    /**
     * One ReportCheckRange for each report to check.
     */
    private List<ReportCheckRange> reportCheckRangeList;
    private ProcessTypeEnum processTypeEnum;
    /**
     * Maps a variable number to a settings map. ReportVarUtil.getVarInfo returns this shape, with
     * one "value" key per variable.
     */
    private Map<String, Map<String, String>> varValues;
    /**
     * Whether ranges are combined as a cartesian product; this class only stores the flag.
     */
    private boolean cartesian;

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public List<ReportCheckRange> getReportCheckRangeList() {
        return reportCheckRangeList;
    }

    public void setReportCheckRangeList(List<ReportCheckRange> reportCheckRangeList) {
        this.reportCheckRangeList = reportCheckRangeList;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }

    public void setCartesian(boolean cartesian) {
        this.cartesian = cartesian;
    }
}
