// Stand-in for the host platform: the workflow read from rows of the store.
// wf_task: id, businesskey, name, taskdefinitionkey, executionid, pagevariables; wf_execution: id, activityid, activityname, nextend; wf_approvalrecord: businesskey, children (taskid).
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

public class WorkflowServiceHelper {
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return Stream.of(BusinessDataServiceHelper.load("wf_approvalrecord", "", new QFilter("businesskey", "=", businessKey).toArray()))
                .map(group -> (IApprovalRecordGroup) () -> group.getDynamicObjectCollection("children").stream()
                        .map(item -> (IApprovalRecordItem) () -> item.getString("taskid")).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    public static TaskEntityImpl findTaskById(Long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
        return task == null ? null : new TaskEntityImpl(task);
    }

    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey) {
        return Stream.of(BusinessDataServiceHelper.load("wf_task", "", new QFilter("businesskey", "=", businessKey).toArray()))
                .map(task -> Collections.<String, Object>singletonMap("nextNode", ((AuditTask) new TaskEntityImpl(task).getExecution()
                        .getCurrentFlowElement()).getOutgoingFlows().get(0).getTargetFlowElement())).collect(Collectors.toList());
    }

    public static Map<String, Object> getPageVariables(Long taskId) {
        Map<String, Object> variables = new HashMap<>();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
        DynamicObject pageVariables = task == null ? null : task.getDynamicObject("pagevariables");
        if (pageVariables != null) {
            pageVariables.getDynamicObjectType().getProperties().forEach(name -> variables.put(name, pageVariables.get(name)));
        }
        return variables;
    }

    // 终止单据的流程：删除其待办任务
    public static void abandonFlow(String businessKey) {
        // The platform terminates the bill's process instance; here only the wf_task rows with
        // that business key are removed, and the wf_execution and wf_approvalrecord rows stay.
        DeleteServiceHelper.delete("wf_task", new QFilter("businesskey", "=", businessKey).toArray());
    }
}
