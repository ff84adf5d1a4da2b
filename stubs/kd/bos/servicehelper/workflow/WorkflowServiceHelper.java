// Stand-in for the host platform: the workflow read from rows of the store.
// wf_task: id, businesskey, name, taskdefinitionkey, nextend, pagevariables; wf_approvalrecord: businesskey, children (taskid).
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class WorkflowServiceHelper {
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return Stream.of(BusinessDataServiceHelper.load("wf_approvalrecord", "", new QFilter("businesskey", "=", businessKey).toArray()))
                .map(group -> (IApprovalRecordGroup) () -> group.getDynamicObjectCollection("children").stream()
                        .map(item -> (IApprovalRecordItem) () -> item.getString("taskid")).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    // 终止单据的流程：删除其待办任务
    public static void abandonFlow(String businessKey) {
        DeleteServiceHelper.delete("wf_task", new QFilter("businesskey", "=", businessKey).toArray());
    }
}
