// Stand-in for the host platform: a group of approval records of a bill.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    List<IApprovalRecordItem> getChildren();
}
