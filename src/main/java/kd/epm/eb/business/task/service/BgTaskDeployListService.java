/*
 * Checks, for one organization, whether all predecessor tasks of the given tasks are finished and
 * builds a localized message naming the unfinished ones. Predecessor ids are gathered from each
 * task's pretasks field, then each predecessor is looked up in eb_taskprocess for a completed row
 * in that organization.
 */
package kd.epm.eb.business.task.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.utils.ConvertUtils;

public class BgTaskDeployListService {
    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    /**
     * 任务的前置任务(eb_task.pretasks)在该组织下是否都已完成
     *
     * @return 都已完成为""，否则为未完成前置任务的提示
     */
    public String checkTaskMonitor(Long modelId, Set<Long> taskIds, ReportOperationEnum operation, Long orgId) {
        // The set keeps a predecessor shared by several tasks only once, so it is checked once.
        Set<Long> preTaskIds = new LinkedHashSet<>(16);
        for (DynamicObject task : BusinessDataServiceHelper.load("eb_task", "pretasks", new QFilter("id", "in", taskIds).toArray())) {
            preTaskIds.addAll(ConvertUtils.toLongList(task.get("pretasks")));
        }
        List<String> undone = new ArrayList<>(16);
        for (DynamicObject preTask : QueryServiceHelper.query("eb_task", "id,name", new QFilter("id", "in", preTaskIds).toArray())) {
            QFilter done = new QFilter("task", "=", preTask.getLong("id")).and("org", "=", orgId)
                    .and("status", "=", BgTaskStateEnum.COMPLETED.getNumber());
            // Done only if a process row for this predecessor and org has COMPLETED status; e.g.
            // predecessors A done and B not leave only B's name.
            if (QueryServiceHelper.queryOne("eb_taskprocess", "id", done.toArray()) == null) {
                undone.add(preTask.getString("name"));
            }
        }
        // Names fill the %1 slot joined by "、", e.g. [A, B] gives "A、B".
        return undone.isEmpty() ? "" : ResManager.loadResFormat("前置任务“%1”未完成", "BgTaskDeployListService_0",
                "epm-eb-business", String.join("、", undone));
    }
}
