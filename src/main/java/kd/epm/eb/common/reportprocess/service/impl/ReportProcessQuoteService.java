/*
 * Shared single instance that checks whether any report process among the given ids still belongs
 * to a model, a source and a process type.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuoteService {
    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    /**
     * 上报进程中是否仍有属于该体系、任务列表/报表方案及类型的
     */
    public boolean checkSchemeOrTaskHasProcessQuote(Set<Long> processIds, ProcessTypeEnum type, long modelId, Long sourceId) {
        // A null type returns false without querying.
        if (type == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "in", processIds).and("model", "=", modelId)
                .and("source", "=", sourceId).and("processtype", "=", type.getNumber());
        // queryOne fetches a single matching id, so any one match is enough to return true.
        return QueryServiceHelper.queryOne("eb_reportprocess", "id", filter.toArray()) != null;
    }
}
