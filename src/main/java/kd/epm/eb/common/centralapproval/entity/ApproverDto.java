/*
 * Holds the id of one approver, which may be a user or a role.
 */
package kd.epm.eb.common.centralapproval.entity;

/**
 * 审批人：用户或角色的 id
 */
public class ApproverDto {
    private final Long id;

    public ApproverDto(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
