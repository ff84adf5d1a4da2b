// Stand-in for the host platform: one approval record, made by a workflow task.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getTaskId();
}
