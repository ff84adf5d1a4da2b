/*
 * Resolves central approval settings through one shared instance: the plan numbers set on a
 * workflow node, central schemes by id, the user ids behind an approver list, and approval plans
 * by number within a model. Schemes and plans are wrapped in CentralScheme and ApprovePlan objects
 * built from loaded records.
 */
package kd.epm.eb.business.centralapproval;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.utils.ConvertUtils;

public class ApprovePlanUtil {
    private static final ApprovePlanUtil INSTANCE = new ApprovePlanUtil();

    public static ApprovePlanUtil getInstance() {
        return INSTANCE;
    }

    // 流程节点上设置的审批方案编码(eb_centralnodeplan: bill, node, plans)
    public String getPlanByWorkFlow(String billId, String node) {
        // The bill id arrives as a string and is parsed to a long, so a non-numeric id throws
        // NumberFormatException.
        DynamicObject nodePlan = QueryServiceHelper.queryOne("eb_centralnodeplan", "plans",
                new QFilter("bill", "=", Long.valueOf(billId)).and("node", "=", node).toArray());
        // With no node row the result is an empty string, not null.
        return nodePlan == null ? "" : nodePlan.getString("plans");
    }

    public List<CentralScheme> getCentralSchemesById(List<Long> ids, boolean onlyEnabled) {
        QFilter filter = new QFilter("id", "in", ids);
        if (onlyEnabled) {
            filter.and("enable", "=", true);
        }
        // Each loaded record becomes one CentralScheme.
        return Stream.of(BusinessDataServiceHelper.load("eb_centralscheme", "", filter.toArray())).map(CentralScheme::new)
                .collect(Collectors.toList());
    }

    // 审批人的用户 id；角色取其下用户(bos_role.users)
    public Set<Long> getApprovers(ApproverTypeEnum type, List<ApproverDto> approvers, ApproveBill bill) {
        // Collected as a set, so duplicate approvers collapse.
        Set<Long> ids = approvers.stream().map(ApproverDto::getId).collect(Collectors.toSet());
        // For USER type the ids already are user ids and return with no query.
        if (type == ApproverTypeEnum.USER) {
            return ids;
        }
        // Any other type treats the ids as role ids: every role's users multi-value is flattened
        // into one set, so a user in two roles appears once and a role with no users adds nothing.
        return Stream.of(BusinessDataServiceHelper.load("bos_role", "users", new QFilter("id", "in", ids).toArray()))
                .flatMap(role -> ConvertUtils.toLongList(role.get("users")).stream()).collect(Collectors.toSet());
    }

    public List<ApprovePlan> getApprovePlansByNumber(Set<String> numbers, Long model) {
        // Numbers are matched within the given model only; equal numbers in another model are not
        // loaded.
        return Stream.of(BusinessDataServiceHelper.load("eb_centralappplan", "",
                new QFilter("number", "in", numbers).and("model", "=", model).toArray())).map(ApprovePlan::new).collect(Collectors.toList());
    }
}
