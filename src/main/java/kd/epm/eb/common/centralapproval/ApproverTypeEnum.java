/*
 * Approver kinds; ApprovePlan expects these constant names in the approvers type field.
 */
package kd.epm.eb.common.centralapproval;

/**
 * 审批人类型：用户、角色
 */
public enum ApproverTypeEnum {
    USER, ROLE
}
