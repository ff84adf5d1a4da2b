/*
 * Records central approval progress when workflow operations run on a central approval bill, and
 * keeps the linked budget apply bills (eb_bgapplybill) in step. On "auditpass", saveApproveRecord
 * builds or loads an ApproveBill, reads the current workflow node from the taskid operation
 * variable, and resolves the user's plan numbers. It then appends an ApproveRecordEntry and saves
 * the bill, the linked apply bills and the record in one transaction. On "auditend",
 * updateAptOrColBillStatus only sets the linked apply bills to status "D". The examine-check
 * helpers build one check range per template from apply bill or central approval data, then run a
 * multi-check through ExamineCheckServiceImpl.
 */
package kd.epm.eb.opplugin.centralapproval;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.epm.eb.business.applybill.service.ApplyBillServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

public class AuditOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(AuditOp.class);


    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Asks the platform to load parentid with the operation's data entities, so it is present
        // when the entities are read later in this operation.
        e.getFieldKeys().add("parentid");
    }

    /**
     * 添加检验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds CentralApprovalValidator alongside whatever validators the base class registers.
        e.addValidator(new CentralApprovalValidator());
    }

    /**
     * 当操作：审批通过，保存审批记录
     * 在操作：审批完成，更新原单据单据状态
     *
     * @param e 之前操作参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only auditpass and auditend do work; auditback and any other operation key fall through
        // to default and change nothing.
        switch (key) {
            case "auditpass":
                // The "0" is stored as the approve status of the new record entry.
                saveApproveRecord(dataEntities, "0");
                break;
            case "auditend":
                updateAptOrColBillStatus(dataEntities);
                break;
            case "auditback":
            default:
                break;
        }
    }

    /**
     * 判断是否关联核对关系
     *
     * @param dataEntity
     * @return true:关联核对关系
     */
    private boolean whetherToVerify(DynamicObject dataEntity) {
        long id = dataEntity.getLong("id");
        // Expects at least one approval record group, because get(size - 1) on an empty list
        // throws; the last group is the one inspected.
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(id));
        IApprovalRecordGroup lastRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
        // Takes the task id of the first child that has a non-empty one, or "" when no child has
        // one, in which case the method returns false.
        String childTaskId = lastRecordGroup.getChildren().stream()
                .filter(child -> !child.getTaskId().isEmpty())
                .map(IApprovalRecordItem::getTaskId)
                .findFirst().orElse("");

        if (!childTaskId.isEmpty()) {
            // Only a Boolean TRUE under examineCheck counts; a missing key, a String "true" or an
            // empty variables map all give false.
            Map<String, Object> pageVariables = WorkflowServiceHelper.getPageVariables(Long.valueOf(childTaskId));
            if (pageVariables != null && pageVariables.size() != 0) {
                Object isCheck = pageVariables.get("examineCheck");
                return Boolean.TRUE.equals(isCheck);
            }
        }
        return false;
    }

    private boolean verifycheckRelationship(DynamicObject dataEntity) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getLong("id"), "eb_centralappbill");
        // Passes no form view, so examineCheck2 shows no notifications and only its boolean result
        // is used.
        return examineCheck2(Lists.newArrayList(dynamicObject), null, getBillTypeWithShowParam(dynamicObject));
    }

    public boolean examineCheck2(Collection<DynamicObject> billDynamicMap, IFormView formView, String billType) {
        // Starts as true and is set to false by any failing bill; the loop keeps checking the
        // remaining bills rather than stopping at the first failure.
        Boolean status = true;
        // Caches converted template configs by template id across all bills of one call, so each
        // template is loaded and converted once.
        Map<Long, EntryTemplateConfig> allTemplateConfig = new HashMap<>(16);
        Map<String, Map<String, String>> allDimValSetting = new HashMap<>(16);
        ApplyTemplateColCfgService templateColCfgService = ApplyTemplateColCfgService.getInstance();
        for (DynamicObject billDynamicObj : billDynamicMap) {
            long modelId = billDynamicObj.getLong("model.id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            DynamicObject schemeobj = billDynamicObj.getDynamicObject("reportscheme");
            Long schemeId = schemeobj.getLong("id");
            Long bizCtrlRangeId = schemeobj.getLong("bizrange.id");
            DynamicObject org = billDynamicObj.getDynamicObject("reportentity");
            Long collectOrgId = billDynamicObj.getLong("reportentity.id");
            String billNumber = billDynamicObj.getString("billno");
            Long orgId = org.getLong("id");
            Long billId = billDynamicObj.getLong("id");
            FormTypeEnum formTypeEnumByBillType = templateColCfgService.getFormTypeEnumByBillType(billType);
            // Keyed by the system dimension numbers, so the year, version and data type members
            // are read back with SysDimensionEnum numbers.
            Map<String, Long> dvyMembIds = BgApplyBillUtils.getInstance().selectDVYOnBillObj(billDynamicObj);
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, schemeId, dvyMembIds.get(SysDimensionEnum.Year.getNumber()),
                    dvyMembIds.get(SysDimensionEnum.Version.getNumber()), dvyMembIds.get(SysDimensionEnum.DataType.getNumber()));
            Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId);
            // Only templates of this org that are not yet in the cache are loaded below.
            Set<Long> notInitTemp = tempIds.stream().filter(id -> !allTemplateConfig.containsKey(id)).collect(Collectors.toSet());
            // Replaced for each bill, because the variable values depend on this bill's model,
            // scheme, year, version and data type.
            allDimValSetting = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
            if (!notInitTemp.isEmpty()) {
                Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("eb_applytemplate", new QFilter[]{new QFilter("id", "in", notInitTemp)});
                for (DynamicObject tempObj : templateObjs.values()) {
                    EntryTemplateConfig templateConfig = ApplyTemplateUtils.convertToBaseConfig(tempObj, formTypeEnumByBillType, modelCacheHelper, allDimValSetting);
                    allTemplateConfig.put(tempObj.getLong("id"), templateConfig);
                }
            }
            // The same list object is handed to the request now and filled in below, so ranges
            // added later are seen by the request.
            List<ReportCheckRange> reportCheckRanges = new ArrayList<>(tempIds.size());
            MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
            multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
            multiExamineCheckRequest.setModelId(modelId);
            multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.APPLY_CHECK);
            multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
            multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.APPLY);
            multiExamineCheckRequest.setVarValues(allDimValSetting);
            multiExamineCheckRequest.setCartesian(true);
            // 单据类型
            String billTypes = "";
            // 预算申请单
            DynamicObject queriedOne = null;
            boolean showsubtotal = false;
            // Only a main bill resolves its linked apply bill, from the first row's sumbillno or,
            // when that is empty, its reportbillno. For other bills billTypes stays "", so the
            // non-apply branch runs with no selected bills.
            if (billDynamicObj.getBoolean("ismainbill")) {
                DynamicObjectCollection centralapprptentity = billDynamicObj.getDynamicObjectCollection("centralapprptentity");
                String sumbillno = centralapprptentity.get(0).getString("sumbillno");
                String billno = sumbillno.isEmpty() ? centralapprptentity.get(0).getString("reportbillno") : sumbillno;
                // 预算申请单
                queriedOne = QueryServiceHelper.queryOne("eb_bgapplybill", "id",
                        new QFilter[]{new QFilter("billnumber", "=", billno)});
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(queriedOne.getLong("id"), "eb_bgapplybill");
                billTypes = dynamicObject.getString("billtype");
                showsubtotal = dynamicObject.getBoolean("showsubtotal");
            }
            // An APPLY bill builds its ranges from its own entry rows per template; any other type
            // takes rows from the central approval show info.
            boolean isApplyBill = ApplyBillType.APPLY.getNumber().equals(billTypes);
            if (isApplyBill) {
                for (Long templateId : tempIds) {
                    EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
                    if (queriedOne == null) {
                        continue;
                    }
                    // 查询预算申请单分录数据
                    List<Object[]> entityData = ApplyTemplateUtils.getEntityData(templateConfig.getEntryTable(),
                            queriedOne.getLong("id"), templateConfig.getEntryColumns());
                    // Unlike the other branch, which passes false and false, this path passes true
                    // and the apply bill's showsubtotal flag.
                    ReportCheckRange reportCheckRange = ApplyBillServiceHelper.getInstance().getReportCheckRang(
                            entityData, templateConfig, modelId, dvyMembIds, billId, true, showsubtotal);
                    // A template that yields no range adds nothing to the request.
                    if (reportCheckRange != null) {
                        reportCheckRanges.add(reportCheckRange);
                    }
                }
            } else {
                String selappbills = "";
                if (billDynamicObj.getBoolean("ismainbill") && queriedOne != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(queriedOne.getLong("id"), "eb_bgapplybill");
                    selappbills = dynamicObject.getString("selappbills");
                }
                // 所选单据
                Set<Long> selAppBills = StringUtil.isEmptyString(selappbills) ? new HashSet<Long>(16)
                        : SerializationUtils.fromJsonString(selappbills, HashSet.class);
                // 获取平台审核单：申请单数据
                CentralAppShowInfo showInfo = CentralAppBillService.getInstance()
                        .getCenAppInfosByEntity2(billDynamicObj, collectOrgId, new ArrayList<>(tempIds), modelId,
                                bizCtrlRangeId, true, selAppBills, schemeobj.getLong("id"), true);
                // Maps template number to config, limited to this org's templates; two configs
                // with the same number would make toMap throw IllegalStateException.
                Map<String, EntryTemplateConfig> templateConfigMap = allTemplateConfig.values().stream().filter(config -> tempIds.contains(config.getTemplateID())).collect(Collectors.toMap(t -> t.getNumber(), t -> t));
                //<报表number,行数据>
                Map<String, List<Object[]>> allRowData = BgApplyBillUtils.getInstance()
                        .getAuditBillData(showInfo, billNumber, templateConfigMap, false);
                for (Map.Entry<String, List<Object[]>> entry : allRowData.entrySet()) {
                    ReportCheckRange reportCheckRange = ApplyBillServiceHelper.getInstance().getReportCheckRang(entry.getValue(),
                            templateConfigMap.get(entry.getKey()), modelId, dvyMembIds, billId, false, false);
                    if (reportCheckRange != null) {
                        reportCheckRanges.add(reportCheckRange);
                    }
                }
                // Sets the same list instance again, so the request content does not change.
                multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
            }
            // Runs the check once per bill, with that bill's ranges and variable values.
            if (!batchCheckApplyExamine(multiExamineCheckRequest, formView)) {
                status = false;
            }
        }
        return status;
    }

    public boolean batchCheckApplyExamine(MultiExamineCheckRequest multiExamineCheckRequest, IFormView formView) {
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl
                .getInstance().multiCheck(multiExamineCheckRequest);
        // Fails when any report's result enum says not pass; NoPass then selects the stricter tip,
        // and any other failing result selects the tip asking for annotations.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if (result) {
            if (formView != null) {
                boolean hasNoPass = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum()
                        == ExamineCheckResultEnum.NoPass);
                if (hasNoPass) {
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过。",
                            "BgExamineCheckCommand_3", "epm-eb-formplugin"));
                } else {
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。",
                            "BgExamineCheckCommand_7", "epm-eb-formplugin"));
                }
                return false;
            }
        } else {
            // In this branch every report has isPass true, so these two flags only choose which
            // notice to show.
            boolean hasNoPassIgnore = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassIgnore);//勾稽有不通过但不影响提交的公式
            boolean hasAnnotation = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.Annotation);//有批注通过的勾稽公式
            if (hasNoPassIgnore && formView != null) {
                formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过(不影响提交)。",
                        "BgExamineCheckCommand_6", "epm-eb-formplugin"));
                // After the NoPassIgnore tip, the method goes on to the pass notice only when the
                // page cache marks the source as "excel"; any other value, including none, returns
                // false.
                String sourceFrom = (String) formView.getPageCache().get("sourceFrom");
                if (!"excel".equals(sourceFrom)) {
                    return false;
                }
                // The annotation-pass tip is shown when some report is Annotation. Otherwise the
                // generic success notice is shown.
                if (hasAnnotation) {
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查通过(批注通过)。",
                            "BgExamineCheckCommand_14", "epm-eb-formplugin"));
                } else {
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查已通过。",
                            "BgExamineCheckCommand_2", "epm-eb-formplugin"));
                }
            }
        }
        // Reached when no report fails isPass, or when reports fail and no form view is given.
        return true;
    }

    protected String getBillTypeWithShowParam(DynamicObject dataEntity) {
        // 单据类型
        String billTypes = "";
        // 预算申请单
        DynamicObject queriedOne = null;
        // Uses the same lookup as examineCheck2: the first row's sumbillno, else its reportbillno,
        // is used to find the apply bill. A non-main bill returns "".
        if (dataEntity.getBoolean("ismainbill")) {
            DynamicObjectCollection centralapprptentity = dataEntity.getDynamicObjectCollection("centralapprptentity");
            String sumbillno = centralapprptentity.get(0).getString("sumbillno");
            String billno = sumbillno.isEmpty() ? centralapprptentity.get(0).getString("reportbillno") : sumbillno;
            // 预算申请单
            queriedOne = QueryServiceHelper.queryOne("eb_bgapplybill", "id",
                    new QFilter[]{new QFilter("billnumber", "=", billno)});

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(queriedOne.getLong("id"), "eb_bgapplybill");
            billTypes = dynamicObject.getString("billtype");
        }
        return billTypes;
    }

    private boolean isWasteBill(ApproveBill approveBill) {
        // A CANCEL status marks the bill as voided, and saveApproveRecord refuses to record an
        // approval for it.
        return AppBillStatusEnum.CANCEL == approveBill.getBillStatus();
    }

    /**
     * 保存审批记录
     *
     * @param dataEntities 单据数据包
     * @param status       审批状态 0：通过
     */
    private void saveApproveRecord(DynamicObject[] dataEntities, String status) {

        // Rejects a null or empty array before anything is loaded or saved.
        if (dataEntities == null || dataEntities.length == 0) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据信息失败。",
                    "AuditOp_7", "epm-eb-opplugin"));
        }

        // Only the first data entity is read; its type decides between the batch and the
        // single-bill path.
        Boolean isBatchApprove = isBatchApprove(dataEntities[0]);

        Long userId = CentralAppBillService.getInstance().getUserId();
        Date time = TimeServiceHelper.now();

        // 获取主键Id
        Long pkId = dataEntities[0].getLong("id");

        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        ApproveBill approveBill;
        // The batch path loads the stored approve bill by id; the other path builds it from the
        // operation's own data entity.
        if (isBatchApprove) {
            approveBill = instance.getApproveBill(new QFilter("id", "=", pkId));
        } else {
            approveBill = instance.createApproveBill(dataEntities[0]);
        }

        if (isWasteBill(approveBill)) {
            throw new KDBizException(ResManager.loadKDString("不能审批已作废的单据！",
                    "AuditOp_20", "epm-eb-opplugin"));
        }


        // An empty map means no taskid was given, and then no record is written and nothing is
        // saved.
        Map<String, String> nodeInfos = getCurrentNodeInfos(pkId);
        if (nodeInfos.size() == 0) {
            return;
        }

        String curNodeNumber = nodeInfos.get("number");
        // 获取审批方案
        String plan = getPlanInfos(approveBill, curNodeNumber, userId, isBatchApprove);

        String billNo = approveBill.getBillNo();
        // 审批记录
        ApproveRecord approveRecord = ApproveRecordUtil.getInstance().getApproveRecord(billNo);
        // The first approval of a bill creates a new record keyed by bill number and model.
        if (approveRecord == null) {
            approveRecord = new ApproveRecord(billNo, approveBill.getModel());
        }
        List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();

        // The entry is added to the record's entry list in memory; it is persisted only by the
        // saveApproveRecord call inside the transaction.
        setCentralAppRecEntity(approveRecordEntries, plan, userId, curNodeNumber, nodeInfos.get("name"), status, time);

        // 同时保存审核单和审批记录
        try (TXHandle tx = TX.required("updateRecordAndBill")) {
            try {
                if (isBatchApprove) {
                    // Only the batch path merges the current plans into the bill's per-user plan
                    // map before it is saved.
                    updateProcessPlan(approveBill, plan, userId);
                }
                saveApproveStatus(approveBill, nodeInfos, userId, time);
                ApproveRecordUtil.getInstance().saveApproveRecord(Collections.singleton(approveRecord));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 将当前方案合并到用户的处理方案中
     */
    private void updateProcessPlan(ApproveBill approveBill, String plan, Long userId) {
        // Worked case: for user 5 with stored {5=[P1], 8=[P3]} and plan "P1,P2", user 5's set
        // becomes {P1,P2} and the new map also keeps user 8. An identical set returns early, and
        // the bill keeps its map as it is.
        Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
        Map<Long, Set<String>> planMap_new = new HashMap<>(16);
        Set<String> curPlans = new HashSet<>(Arrays.asList(plan.split(",")));
        if (centralProcessPlan == null || centralProcessPlan.size() == 0) {
            planMap_new.put(userId, curPlans);
        } else {
            // computeIfAbsent adds to the bill's existing map in place before it is copied into
            // planMap_new.
            Set<String> plans = centralProcessPlan.computeIfAbsent(userId, k -> new HashSet<>(16));
            if (plans.containsAll(curPlans) && curPlans.containsAll(plans)) {
                return;
            }
            plans.addAll(curPlans);
            planMap_new.putAll(centralProcessPlan);
        }
        approveBill.setCentralProcessPlan(planMap_new);
    }


    private Boolean isBatchApprove(DynamicObject approveBill) {
        // An entity whose type has no model property is handled as a batch approval, and its
        // approve bill is then loaded by id.
        return approveBill.getDynamicObjectType().getProperty("model") == null;
    }

    /**
     * 保存审核状态以及相关信息
     *
     * @param approveBill 审核单
     * @param nodeInfos   当前节点信息
     * @param usrId       审批人
     * @param time        审批时间
     */
    private void saveApproveStatus(ApproveBill approveBill, Map<String, String> nodeInfos, Long usrId, Date time) {
        // Auditor and audit date are always set and the current node is cleared; the status
        // becomes AUDITED only when the next node is an end event.
        boolean isEnd = isNextNodeEnd(nodeInfos);
        approveBill.setAuditDate(time);
        approveBill.setAuditor(usrId);
        if (isEnd) {
            approveBill.setBillStatus(AppBillStatusEnum.AUDITED);
        }
        approveBill.setCurNode("");
        ApproveBillUtil.getInstance().save(Collections.singleton(approveBill));
        // Passes onlyUpdateStatus false, so the linked apply bills also receive the auditor and
        // audit date.
        setAppOrColBillApprovePass(approveBill, usrId, time, isEnd, false);
    }


    /**
     * 获取审批方案
     *
     * @param approveBill 审核单
     * @param curNode     当前节点编码
     * @param userId      操作用户
     * @return 审排方案编码
     */
    private String getPlanInfos(ApproveBill approveBill, String curNode, Long userId, boolean isBatchApprove) {
        String plan = null;
        // In batch mode the plans come from the workflow for this node and are kept only where the
        // user is an approver. Otherwise the plan numbers stored for the user on the bill are
        // used.
        if (isBatchApprove) {
            String planObjs = ApprovePlanUtil.getInstance().getPlanByWorkFlow(String.valueOf(approveBill.getId()), curNode);
            List<ApprovePlan> planList = getPlan(approveBill, planObjs, userId);
            plan = getPlanInfos(planList, null, approveBill.getModel());
        } else {
            Map<Long, Set<String>> planMap = approveBill.getCentralProcessPlan();
            // A single-bill approval needs a stored plan map; an empty one stops the operation.
            if (planMap == null || planMap.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("审批方案信息为空。",
                        "AuditOp_9", "epm-eb-opplugin"));
            }
            Set<String> planSet = planMap.get(userId);
            plan = getPlanInfos(null, planSet, approveBill.getModel());
        }
        return plan;
    }

    private List<ApprovePlan> getPlan(ApproveBill approveBill, String planObj, Long userId) {
        List<ApprovePlan> retPlan = new ArrayList<>(16);
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        List<ApprovePlan> plans = CentralAppBillService.getInstance().getPlanByCenApproveBill(approveBill, planObj);
        for (Iterator<ApprovePlan> iterator = plans.iterator(); iterator.hasNext(); ) {
            ApprovePlan plan = iterator.next();
            Set<Long> approverIds = new HashSet<>(16);
            // Central plans collect approvers from their central schemes; other plans resolve each
            // approver type against the bill.
            if (plan.isCenApprove()) {
                List<Long> centralPlans = plan.getCentralPlans();
                List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, false);
                centralSchemes.forEach(e -> approverIds.addAll(e.getApprovers()));
            } else {
                Map<ApproverTypeEnum, List<ApproverDto>> approvers = plan.getApprovers();
                approvers.forEach((key, value) -> approverIds.addAll(instance.getApprovers(key, value, approveBill)));
            }
            // Keeps a plan only when the user is among its resolved approvers, so a user with no
            // matching plan gives an empty list.
            if (approverIds.contains(userId)) {
                retPlan.add(plan);
            }
        }
        return retPlan;
    }


    private String getPlanInfos(List<ApprovePlan> planDys, Set<String> planSet, Long model) {

        List<ApprovePlan> plans = planDys;
        if (plans == null) {
            plans = ApprovePlanUtil.getInstance().getApprovePlansByNumber(planSet, model);
        }

        // An empty plan list, for example when the user matched no plan, throws the query-failed
        // error rather than returning "".
        if (plans == null || plans.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询方案信息失败。",
                    "AuditOp_10", "epm-eb-opplugin"));

        }
        log.info("AuditOp.plans: " + plans);
        return plans.stream().map(ApprovePlan::getNumber).collect(Collectors.joining(","));
    }


    /**
     * 设置审批记录分录数据
     *
     * @param approveRecordEntries 审批记录条目
     * @param plan                 审核人所属方案
     * @param userId               审批人ID
     * @param currentNodeNumber    流程节点别名
     * @param currentNodeName      流程节点名
     * @param status               审批状态
     * @param time                 审批时间
     */
    private void setCentralAppRecEntity(List<ApproveRecordEntry> approveRecordEntries, String plan, Long userId, String currentNodeNumber, String currentNodeName, String status, Date time) {

        // The entry records the user's main organization as its admin org at the time of approval.
        Long org = UserServiceHelper.getUserMainOrgId(userId);
        ApproveRecordEntry entry = new ApproveRecordEntry();
        entry.setPlans(plan);
        entry.setApprover(userId);
        entry.setAdminOrg(org);
        entry.setApproveNode(currentNodeName);
        entry.setApproveNodeNumber(currentNodeNumber);
        entry.setApproveStatus(status);
        entry.setApproveDate(time);
        approveRecordEntries.add(entry);

    }

    private boolean isNextNodeEnd(Map<String, String> nodeInfos) {

        String isNextEnd = nodeInfos.get("isNextEnd");
        // Only the exact string "true" counts; a missing or any other value means the next node is
        // not the end.
        return StringUtils.isNotEmpty(isNextEnd) && "true".equals(isNextEnd);
    }

    /**
     * 获取当前节点信息
     *
     * @param pkId 业务单据id
     * @return 流程节点信息
     */
    private Map<String, String> getCurrentNodeInfos(Long pkId) {
        Map<String, String> nodeInfos = new HashMap<>(16);

        Map<String, String> variables = this.getOption().getVariables();
        // A taskid variable that converts to 0 gives an empty map, which callers treat as nothing
        // to record.
        Long taskId = ConvertUtils.toLong(variables.get("taskid"));
        // 无任务ID时返回空的节点信息
        if (taskId == 0) {
            return nodeInfos;
        }

        TaskEntityImpl task = (TaskEntityImpl) WorkflowServiceHelper.findTaskById(taskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("未查找到任务。", "", ""));
        }

        // Outside a workflow engine command, node data is read from the task record; inside one,
        // it is read from the execution's current flow element.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {

            DynamicObject taskDyn = task.getDynamicObject();
            String name = taskDyn.getString("name");
            String taskdefinitionkey = taskDyn.getString("taskdefinitionkey");
            if (StringUtils.isNotEmpty(taskdefinitionkey)) {
                // The node number is the part after the last underscore, so "proc_a_Audit2" gives
                // "Audit2"; an empty key leaves number unset.
                String[] arrays = taskdefinitionkey.split("_");
                if (arrays != null && arrays.length > 0) {
                    String number = arrays[arrays.length - 1];
                    nodeInfos.put("number", number);
                }
            }
            nodeInfos.put("name", name);

            // Only the first next-node entry is checked, and only an EndEvent sets isNextEnd.
            List<Map<String, Object>> nextUserTaskNode = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(String.valueOf(pkId));
            if (nextUserTaskNode != null && nextUserTaskNode.size() > 0) {
                Object nextNode = nextUserTaskNode.get(0).get("nextNode");
                boolean isNextEnd = nextNode instanceof EndEvent;
                if (isNextEnd) {
                    nodeInfos.put("isNextEnd", "true");
                }
            }

        } else {
            ExecutionEntity execution = task.getExecution();
            if (execution == null) {
                throw new KDBizException(ResManager.loadKDString("未获取到任务执行实例。", "", ""));
            }

            FlowElement element = execution.getCurrentFlowElement();
            if (element == null) {
                throw new KDBizException(ResManager.loadKDString("未获取任务节点。", "", ""));
            }

            // Only an AuditTask is checked, and only through its first outgoing flow; other
            // elements never set isNextEnd.
            if (element instanceof AuditTask) {
                List<SequenceFlow> outgoingFlows = ((AuditTask) element).getOutgoingFlows();
                if (outgoingFlows.size() != 0) {
                    SequenceFlow sequenceFlow = outgoingFlows.get(0);
                    FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
                    if (targetFlowElement instanceof EndEvent) {
                        nodeInfos.put("isNextEnd", "true");
                    }
                }
            }

            String number = element.getNumber();
            String name = element.getName();
            nodeInfos.put("number", number);
            nodeInfos.put("name", name);
        }

        return nodeInfos;
    }


    /**
     * 看两张单据是否流程已经完成，根据审核结果设置完成和审核信息
     *
     * @param approveBill 审批单
     */
    private void setAppOrColBillApprovePass(ApproveBill approveBill, Long usrId, Date time, Boolean isEnd, Boolean onlyUpdateStatus) {
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        // Child approve bills with a nonzero parent id leave the apply bills unchanged; only the
        // top-level bill updates them.
        if (approveBill.getParentId() != 0L) {
            return;
        }

        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据单据体数据失败。",
                    "AuditOp_13", "epm-eb-opplugin"));
        }
        // Collects each entry's sumbillno, or its reportbillno when that is empty; the set removes
        // duplicates, so an apply bill shared by several entries is loaded once.
        Set<String> bills = new HashSet<>(16);
        approveBillEntries.forEach(e -> {
            String billNo = e.getSumBillNo();
            if (StringUtils.isEmpty(billNo)) {
                billNo = e.getReportBillNo();
            }
            bills.add(billNo);
        });

        DynamicObject[] billInfos = BusinessDataServiceHelper.load("eb_bgapplybill", "billstatus, auditor, auditdate",
                new QFilter[]{new QFilter("billnumber", "in", bills)});
        for (DynamicObject billInfo : billInfos) {
            // "D" is written only at the end of the flow; the auditor and audit date are written
            // unless only the status is to change.
            if (isEnd) {
                billInfo.set("billstatus", "D");
            }
            if (!onlyUpdateStatus) {
                billInfo.set("auditor", usrId);
                billInfo.set("auditdate", time);
            }
        }
        SaveServiceHelper.save(billInfos);
    }

    private void updateAptOrColBillStatus(DynamicObject[] dataEntities) {
        // Reads only the first entity and, unlike saveApproveRecord, does not check for an empty
        // array first.
        Boolean isBatchApprove = isBatchApprove(dataEntities[0]);
        Long pkId = dataEntities[0].getLong("id");

        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        ApproveBill approveBill;
        if (isBatchApprove) {
            approveBill = instance.getApproveBill(new QFilter("id", "=", pkId));
        } else {
            approveBill = instance.createApproveBill(dataEntities[0]);
        }
        // Passes isEnd true and onlyUpdateStatus true, so the apply bills get status "D" while
        // their auditor and audit date stay as they are.
        setAppOrColBillApprovePass(approveBill, null, null, true, true);

    }

}
