/*
 * Mutable bean: both fields start null until set, and each getter returns its field as stored.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 总账方案的维度映射：目标维度编码、目标成员编码
 */
public class DataIntegrationDimMap {
    private String dimtarget;
    private String dimmembnum;

    public String getDimtarget() {
        return dimtarget;
    }

    public void setDimtarget(String dimtarget) {
        this.dimtarget = dimtarget;
    }

    public String getDimmembnum() {
        return dimmembnum;
    }

    public void setDimmembnum(String dimmembnum) {
        this.dimmembnum = dimmembnum;
    }
}
