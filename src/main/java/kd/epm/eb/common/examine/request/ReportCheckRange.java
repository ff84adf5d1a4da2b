/*
 * Holds the check range of one report as column names plus rows of values, each row an Object
 * array; both lists are kept as given.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

/**
 * 一张报表的检查范围：列及各行的值
 */
public class ReportCheckRange {
    private final List<String> columns;
    private final List<Object[]> rows;

    public ReportCheckRange(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
