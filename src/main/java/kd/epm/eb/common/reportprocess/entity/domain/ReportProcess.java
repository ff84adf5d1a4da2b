/*
 * Identifies a report process by its id.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

/**
 * 上报进程
 */
public class ReportProcess {
    private final Long id;

    public ReportProcess(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
