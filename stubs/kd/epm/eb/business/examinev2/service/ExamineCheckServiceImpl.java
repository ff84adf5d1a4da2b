// Stand-in for the product's check engine: one report per check range, checked against the model's
// rules (eb_examinerule: model, leftcolumn, rightcolumn, result): the sum of the left column may not
// exceed that of the right; a broken rule gives the result it names, no rule that applies NoExamine.
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;

public class ExamineCheckServiceImpl {
    private static final ExamineCheckServiceImpl INSTANCE = new ExamineCheckServiceImpl();

    public static ExamineCheckServiceImpl getInstance() {
        return INSTANCE;
    }

    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("eb_examinerule", "", new QFilter("model", "=", request.getModelId()).toArray());
        return request.getReportCheckRangeList().stream().map(range -> new ExamineCheckReport(check(range, rules))).collect(Collectors.toList());
    }

    private ExamineCheckResultEnum check(ReportCheckRange range, DynamicObject[] rules) {
        ExamineCheckResultEnum result = ExamineCheckResultEnum.NoExamine;
        for (DynamicObject rule : rules) {
            int left = range.getColumns().indexOf(rule.getString("leftcolumn"));
            int right = range.getColumns().indexOf(rule.getString("rightcolumn"));
            if (left < 0 || right < 0) {
                continue;
            }
            if (sum(range, left) > sum(range, right)) {
                return ExamineCheckResultEnum.valueOf(rule.getString("result"));
            }
            result = ExamineCheckResultEnum.Pass;
        }
        return result;
    }

    private double sum(ReportCheckRange range, int column) {
        return range.getRows().stream().mapToDouble(row -> row[column] instanceof Number ? ((Number) row[column]).doubleValue() : 0).sum();
    }
}
