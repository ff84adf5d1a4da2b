/*
 * Runs the approval-bill (eb_approvebill) operation logic in three phases: checks before the
 * transaction, follow-up work at the end of the transaction, and a status refresh after it.
 * beforeExecuteOperationTransaction can cancel delete and submit, or narrow the list of valid
 * bills, and for delete it stores report-process id sets as JSON in the operation option
 * variables. doDelete reads those sets back during endOperationTransaction, so the option
 * variables are the state that links the phases and must be written before they are read.
 * endOperationTransaction sends each lower-cased operation key to one handler that records
 * history, changes report-process state through ApproveBillSubmitHelper, updates bill status and
 * removes child bills. afterExecuteOperationTransaction then refreshes the main approval status
 * for the audit keys.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillWF;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class AuditOp extends AbstractOperationServicePlugIn {
	/**
	 * Operation keys matched in the dispatch switches; "unsubmit01" is the withdraw handled by
	 * doUnsubmit, while "unsubmit" is routed to doReject.
	 */
	private static final String BTN_DELETE = "delete";
	private static final String BTN_UNSUBMIT = "unsubmit01";
	private static final String BTN_UNSUBMIT_WF = "unsubmit";
	private static final String BTN_REJECT = "reject";
	private static final String BTN_SUBMIT = "submit";
	private static final String BTN_AUDITPASS = "auditpass";
	private static final String BTN_AUDIT = "audit";
	private static final String BTN_UNAUDIT = "unaudit";
	private static final String CON_BILLSTATUS = "billstatus";
	private static final String CON_BILLNO = "billno";
	private static final Log log = LogFactory.getLog(AuditOp.class);

	/**
	 * Returns the same entity number that the queries and deletes below hard-code.
	 */
	protected String getFormId() {
		return "eb_approvebill";
	}
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Loads extra fields into the operation's data entities so later phases can read them;
		// getModel reads "modelid" from these entities and gets no model without this key.
		super.onPreparePropertys(e);
		e.getFieldKeys().add("modelid");
		e.getFieldKeys().add("rptprocesstype");
		e.getFieldKeys().add("source");
		e.getFieldKeys().add("dim_period");
		e.getFieldKeys().add("dim_datatype");
		e.getFieldKeys().add("dim_version");

	}
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// The validator gets the option variables, so flags set by the caller (such as loopSubmit
		// or fromApprove) can affect validation.
		e.addValidator(new ApproveBillValidator(getOption().getVariables()));
	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		log.info(StringUtils.join(new String[]{"submitReport_endOperationTransaction!",e.getOperationKey().toLowerCase()}));

		// Ids come from the entities the operation actually processed (their "id" field), not from
		// the pre-transaction valid list.
		final Set<Long> selBillIds = getSelBillIds(e);
		// The key is lower-cased before matching; "auditpass" and "audit" both reach doAudit, and
		// any key not listed here does nothing at this stage.
		switch (e.getOperationKey().toLowerCase()) {
		/*********************** 删除单据 ***********************/
		case BTN_DELETE: this.doDelete(selBillIds);break;
		case BTN_UNSUBMIT:this.doUnsubmit(selBillIds);break;// 撤销上报
		case BTN_UNSUBMIT_WF:this.doReject(selBillIds);break;// 驳回上报
		case BTN_UNAUDIT: this.doUnAudit(selBillIds);break;// 反审核
		case BTN_SUBMIT: this.doSubmit(selBillIds);break;// 提交流程
		case BTN_AUDITPASS:
		case BTN_AUDIT: this.doAudit(selBillIds);break;// 审核
		default:
			break;
		}
		log.info("submitReport_endOperationTransaction_end");
	}
	
	/**
	 * 调用审批流后再更新审批单状态
	 * @param e
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Runs after the transaction, so updateMainApproveStatus sees the AUDIT status that
		// doAudit wrote during endOperationTransaction.
		final Set<Long> selBillIds = getSelBillIds(e);
		switch (e.getOperationKey().toLowerCase()) {
		case BTN_AUDITPASS:
		case BTN_AUDIT: 
			ApproveUtils.getInstance().updateMainApproveStatus(selBillIds);
			break;
		}
	}
	/**
	 * 反审核
	 * @param selBillIds
	 */
	private void doUnAudit(final Set<Long> selBillIds) {
		// History is recorded before states change, under the key "unaudit".
		ApproveUtils.getInstance().addHistoryApproveRecord(selBillIds,
                "unaudit", ResManager.loadKDString("反审核", "", "", new Object[0]));
		// Reverses decomposition adjustments for these bills, the same step that withdraw and
		// reject take.
		DataDecomposeService.getInstance().rejectAdjust(selBillIds);
		// 变更上报进程状态
        ApproveBillSubmitHelper.getInstance().updateRptProcess(selBillIds,
                BgTaskStateEnum.TEMPSAVE, getOption(),
                getOperationResult());
        // Collects only the non-central bills; central bills have their sub-process submit records
        // rebuilt instead.
        final Set<Long> billIds = new HashSet<Long>(selBillIds.size());
        final Map<Long, ApproveBillInfo> billInfoMap = ApproveBillHelper.queryBill(selBillIds);
        for (final Map.Entry<Long, ApproveBillInfo> entry : billInfoMap.entrySet()) {
            final ApproveBillInfo billInfo = entry.getValue();
            // For a central bill the submit record is rebuilt and the bill is left out of the
            // split-type update below.
            if (billInfo.isCentralBill()) {
                // 处理中央审批单子流程
                CentralBillRptSubmitHelper.buildSubmitRecord(billInfo);
            } else {
                billIds.add(entry.getKey());
            }
        }
        // 注销引用报表产生的子审批流，
        delRefChildBills(selBillIds);
        // Gets only the non-central ids, while delRefChildBills above gets the whole selection.
        ApproveUtils.getInstance().updateApproveSplitBillType(billIds);
	}

	/**
	 * Sets the report processes to COMPLETED first, then writes the AUDIT status number onto the
	 * bills; afterExecuteOperationTransaction then updates the main approval status.
	 */
	private void doAudit(final Set<Long> selBillIds) {
        // 变更上报进程状态
        ApproveBillSubmitHelper.getInstance().updateRptProcess(selBillIds,
                BgTaskStateEnum.COMPLETED, getOption(), getOperationResult());
        ApproveBillSubmitHelper.getInstance().updateBillStatus(selBillIds,
        		ApproveBillStatus.AUDIT.getNumber());
	}
	/**
	 * Relies on b4ExeDelete having saved "refAllProcessIds" and "refProcessIds" in the option
	 * variables; when a key is missing, getSavedObj returns an empty HashSet, so the deletes below
	 * then get no ids.
	 */
	private void doDelete(final Set<Long> selBillIds) {
		// 删除上报记录
		final Set<Long> savedProcessIds = getSavedObj("refAllProcessIds", HashSet.class);
		ReportProcessUtil.deleteApproveBill(savedProcessIds);
		// 删除审批意见
		final Set<Long> reportProcessIds = getSavedObj("refProcessIds", HashSet.class);
		ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
		
        // 变更引用报表状态
        ApproveUtils.getInstance().updateRejectBillStatus(selBillIds, reportProcessIds);
        // 注销引用报表产生的子审批流，
        delRefChildBills(selBillIds);

        // 删除驳回意见
        ApproveUtils.getInstance().deleteRejectOpinions(selBillIds);
	}
	/***
	 * 提交审批流
	 * 
	 */
	private void doSubmit(final Set<Long> approveBillIdSet) {
		// Nothing happens when the option or its variables are null, or when loopSubmit is "true";
		// only in the other cases are processes, status, central records and history changed.
		final OperateOption option = getOption();
		if (option != null) {
			final Map<String, String> variables = option.getVariables();
			if (variables != null) {
				final String loopSubmit = variables.get("loopSubmit");
                try {
                    if (!StringUtils.equals(loopSubmit, "true")) {
                        log.info("submit one approveBill.");
                        // 变更上报进程状态
                        ApproveBillSubmitHelper.getInstance().updateRptProcess(approveBillIdSet,
                                BgTaskStateEnum.UNDERWAY, getOption(),
                                getOperationResult());
                        // Status code "B" is written as a literal rather than through
                        // ApproveBillStatus.
                        ApproveBillSubmitHelper.getInstance().updateBillStatus(approveBillIdSet,
                                "B");
                        // 删除中央审批单子流程
                        CentralBillRptSubmitHelper.delSubmitRecord(approveBillIdSet);
                        ApproveUtils.getInstance().addHistoryApproveRecord(approveBillIdSet,"submit",
                                ResManager.loadKDString("提交", "", "", new Object[0]));

                    }
                } catch (Exception ex) {
                	// Every failure is logged; a KDBizException is rethrown as it is so its
                	// message reaches the user, and any other exception is replaced by a generic
                	// localized KDBizException.
                	log.error(ex);
                	if (ex instanceof KDBizException) {
                		throw ex;
					} else {
						throw new KDBizException(ResManager.loadKDString("提交单据发生异常，请联系管理员。", "AuditOp_01", "epm-eb-opplugin", new Object[0]));
					}
                }
			}
		}
	}
	/**
	 * 执行驳回
	 * @param canDoBills
	 */
	private void doReject(final Set<Long> canDoBills) {
        // Reject runs under the "unsubmit" key: it writes history, reverses adjustments, sets
        // REJECT status and INCOMPLETE process state, then checks each bill's main bill.
        ApproveUtils.getInstance().addHistoryApproveRecord(canDoBills,
                "unsubmit", ResManager.loadKDString("驳回", "", "", new Object[0]));
        DataDecomposeService.getInstance().rejectAdjust(canDoBills);
        // 更新单据状态
        ApproveBillSubmitHelper.getInstance().updateBillStatus(canDoBills,
        	ApproveBillStatus.REJECT.getNumber());
        // 变更上报进程状态
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills,
                BgTaskStateEnum.INCOMPLETE, getOption(),
                getOperationResult());
        // Calls checkAndRejectMainBill once for each bill, with null as the second argument.
        for (final Long billId : canDoBills) {
 			ApproveUtils.getInstance().checkAndRejectMainBill(billId,null);
		}
        
        log.info("doReject:"+canDoBills);
	}
	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		// The key is matched exactly as given, not lower-cased as in the other two phases.
		switch (e.getOperationKey()) {
		case "checkonrejection":// 驳回
			this.checkRejection(e);
			break;
		case BTN_DELETE:// 删除审批单
			this.b4ExeDelete(e);
			break;
		case BTN_SUBMIT:
			// Submit checks run only when the caller sets the "fromApprove" variable;
			// checkProcessStatus runs first, so checkPreTask can see a cancel it has already set.
			if (getOption().containsVariable("fromApprove")) {
				checkProcessStatus(e);
				checkPreTask(e);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 检查前置任务
	 * 
	 * @param e
	 */
	private void checkPreTask(final BeforeOperationArgs e) {
		// Skips the monitor query when an earlier check has already cancelled.
		if (e.isCancel()) {
			return;
		}
		final DynamicObject[] dataEntities = e.getDataEntities();
		if (null == dataEntities || 0 == dataEntities.length) {
			return;
		}
		// Takes ids from all data entities, not from the valid list that checkProcessStatus may
		// have narrowed.
		final Set<Long> billIds = Arrays.stream(dataEntities).map(r -> r.getLong("id")).collect(Collectors.toSet());
		// Only task bills go through the pre-task monitor check.
		final QFilter taskBillQFilter = new QFilter("id", "in", billIds)
				.and("rptprocesstype", "=", ProcessTypeEnum.TASK.getNumber());
		final String selectProperties = "modelid,source,billno,rptprocesstype,eborgid,dim_datatype,dim_period,dim_version,entryentity.tempid";
		final DynamicObject[] load = BusinessDataServiceHelper.load("eb_approvebill", selectProperties,
				taskBillQFilter.toArray());
		if (null == load || 0 == load.length) {
			return;
		}
		// Stops at the first bill that fails, so the cancel message names only that bill.
		for (final DynamicObject object : load) {
			final boolean checkPreTaskMonitor = checkPreTaskMonitor(e, object);
			if (checkPreTaskMonitor) {
				return;
			}
		}
	}

	/**
	 * 检查报表的前置任务
	 * 
	 * @param e
	 * @param object
	 * @return
	 */
	private boolean checkPreTaskMonitor(final BeforeOperationArgs e, final DynamicObject object) {
		// Builds a filter on eb_taskprocess from the bill's org, the templates on its entry rows,
		// its period, version and data type, and its source task list; each "in" condition gets a
		// single id.
		final Long ebOrgId = object.getLong("eborgid.id");
		final Set<Long> templateIds = object.getDynamicObjectCollection("entryentity").stream()
				.map(r -> r.getLong("tempid.id")).collect(Collectors.toSet());
		final QFilter qFilter = new QFilter("org", "=", ebOrgId);
		qFilter.and("template", "in", templateIds);
		qFilter.and("task.tasklist.year", "in", object.getLong("dim_period.id"));
		qFilter.and("task.tasklist.version", "in", object.getLong("dim_version.id"));
		qFilter.and("task.tasklist.datatype", "in", object.getLong("dim_datatype.id"));
		qFilter.and("task.tasklist", "=", object.getLong("source_id"));
		final DynamicObjectCollection taskProcess = QueryServiceHelper.query("eb_taskprocess",
				"task", qFilter.toArray());
		// Having no matching task process rows means nothing is checked and the bill passes.
		if (CollectionUtils.isNotEmpty(taskProcess)) {
			final Set<Long> subTaskIds = taskProcess.stream().map(r -> r.getLong("task"))
					.collect(Collectors.toSet());
			// A non-empty text returned by checkTaskMonitor for the SUBMIT operation means
			// submission is blocked; that text goes into the cancel message after the bill number.
			String checkInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(object.getLong("modelid_id"), subTaskIds, ReportOperationEnum.SUBMIT,
					ebOrgId);
			if (StringUtils.isNotEmpty(checkInfo)) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadResFormat("提交单据“%1”失败，%2。", "AuditOp_03", "epm-eb-opplugin",object.getString("billno"),checkInfo));
				return true;
			}
		}
		// false tells checkPreTask to go on to the next bill.
		return false;
	}

	/**
	 * 检查引用的上报实例
	 * 
	 * @param e
	 */
	private void checkProcessStatus(final BeforeOperationArgs e) {
		// Works on the valid list: bills with no surviving referenced report process are removed
		// from it and get an error row.
		final Set<Long> selBillIds = getSelBillIds(e);
		if (CollectionUtils.isEmpty(selBillIds)) {
			return;
		}
		final Map<Long, Set<Long>> approveBillWithProcessIdMap = new HashMap<>(16);
		for (final Long selBillId : selBillIds) {
			// Queries one bill at a time, so a bill's referenced process ids stay separate from
			// those of other bills.
			final Map<Long, ReportProcess> approveRefReportProcessInfo = ApproveUtils.getInstance()
					.getApproveRefReportProcessInfo(Collections.singleton(selBillId));
			if (approveRefReportProcessInfo.isEmpty()) {
				continue;
			}
			approveBillWithProcessIdMap.put(selBillId, approveRefReportProcessInfo.keySet());
		}
		// Cancels when no bill has referenced processes but does not return, so the queries below
		// still run, with an empty id set.
		if (approveBillWithProcessIdMap.isEmpty()) {
			// 所有的提交引用的报表实例不存在
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交", "AuditOp_18", "epm-eb-opplugin"));
		}
		// 查询出审批单的源头ID
		final QFilter qFilter = new QFilter("id", "in", approveBillWithProcessIdMap.keySet());
		final String fields = "id,source.id,modelid.id";
		final DynamicObjectCollection approveBillSource = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[] { qFilter });
		final Map<Long, Long> approveBySourceMap = new HashMap<>(approveBillSource.size());
		for (final DynamicObject dynamicObject : approveBillSource) {
			approveBySourceMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("source.id"));
		}
		// The same source filter is run against both eb_rptscheme and eb_tasklist; REPORT is
		// checked second, so it wins if an id matches both.
		final QFilter sourceFilter = new QFilter("id", "in", approveBySourceMap.values());
		final Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "id",
				sourceFilter.toArray());
		final Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist",
				"id", sourceFilter.toArray());

		final Set<Long> hasProcessApproveSet = new HashSet<>(16);
		final DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities.length < 1) {
			return;
		}
		// The model comes from the first entity alone, so all selected bills are taken to share
		// one model; it is 0 when modelid is missing.
		final long model = getModel(dataEntities[0]);

		for (final Map.Entry<Long, Set<Long>> entity : approveBillWithProcessIdMap.entrySet()) {
			final Long sourceId = approveBySourceMap.get(entity.getKey());
			ProcessTypeEnum processTypeEnum = null;
			if (!taskList.isEmpty() && taskList.containsKey(sourceId)) {
				processTypeEnum = ProcessTypeEnum.TASK;
			}
			if (!scheme.isEmpty() && scheme.containsKey(sourceId)) {
				processTypeEnum = ProcessTypeEnum.REPORT;
			}
			// A source found in neither table passes a null process type on to the quote check.
			final boolean hasProcessQuote = ReportProcessQuoteService.getInstance().checkSchemeOrTaskHasProcessQuote(entity.getValue(),
					processTypeEnum, model,sourceId);
			if (hasProcessQuote) {
				hasProcessApproveSet.add(entity.getKey());
			}
		}
		// Cancels with the same message when every bill fails the quote check.
		if (CollectionUtils.isEmpty(hasProcessApproveSet)) {
			// 所有的提交引用的报表实例不存在
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交", "AuditOp_18", "epm-eb-opplugin"));
		}
		// Rebuilds the valid list in place: passing bills stay, and each failing bill gets an
		// entity-level error row.
		final List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		final List<ExtendedDataEntity> passEntity = new ArrayList<>(validExtDataEntities.size());
		for (final ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
			if (hasProcessApproveSet.contains(validExtDataEntity.getBillPkId())) {
				passEntity.add(validExtDataEntity);
				continue;
			}
			final String message = ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交", "AuditOp_18", "epm-eb-opplugin");
			final String title = ResManager.loadKDString("引用实例校验", "AuditOp_19", "epm-eb-opplugin");
			this.addErrMessage(validExtDataEntity, message, title);
		}
		e.getValidExtDataEntities().clear();
		e.getValidExtDataEntities().addAll(passEntity);
	}

	/**
	 * 获取模型ID
	 * @param dataEntity
	 * @return
	 */
	private long getModel(final DynamicObject dataEntity) {
		// Returns 0 when the entity or its modelid is null.
		Long modelId = 0L;
		if (dataEntity == null) {
			return modelId;
		}

		final DynamicObject modelid = dataEntity.getDynamicObject("modelid");
		if (modelid == null) {
			return modelId;
		}
		return modelid.getLong("id");
	}

	/**
	 * 删除操作前置校验
	 * 
	 * @param e
	 */
	private void b4ExeDelete(final BeforeOperationArgs e) {
		// 获取待删除的单据
		Set<Long> selBillIds = getSelBillIds(e);
		// Returns before any option variables are saved when nothing is selected, so doDelete then
		// falls back to empty sets.
		if (CollectionUtils.isEmpty(selBillIds)) {
			return;
		}
		final DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities.length < 1) {
			return;
		}
		// The model-manager check is made once for the first entity's model and then applies to
		// every bill.
		final long model = getModel(dataEntities[0]);
		// 获取当前用户
		final Long userId = UserUtils.getUserId();
		// 判断当前用户是否是模型管理员
		final boolean modelManager = ModelServiceHelper.isModelManager(model);
		// 取得审批单的创建人
		final Map<Long, Long> approveAndCreateMap = ApproveUtils.getInstance().queryApproveBillCreateId(selBillIds);
		// 校验单据的创建人
		final List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		final List<ExtendedDataEntity> passEntity = new ArrayList<>(16);
		for (final ExtendedDataEntity dataEntity : validExtDataEntities) {
			final boolean canDelBill = deleteCreateValidate(dataEntity, approveAndCreateMap, userId, modelManager, e);
			if (canDelBill) {
				passEntity.add(dataEntity);
			}
		}
		// Cancels only when no bill passes; bills that fail already carry their own error rows
		// from deleteCreateValidate.
		if (CollectionUtils.isEmpty(passEntity)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("仅创建人和体系管理员可以删除单据。", "AuditOp_16", "epm-eb-opplugin",new Object[0]));
		}
		e.getValidExtDataEntities().clear();
		e.getValidExtDataEntities().addAll(passEntity);

		// Ids are read again from the narrowed valid list, so the process lookups and history
		// below cover only the bills that may be deleted.
		selBillIds = getSelBillIds(e);
		// 取得主审批单下所有的报表实例
		final Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(selBillIds);
		// 校验所有的上报记录
		this.deleteValidate(e,approveReportProcessIds);
		saveRefObject(approveReportProcessIds,"refAllProcessIds");
		// 获取被引用的报表实例
		final Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(selBillIds);
		saveRefObject(reportProcessIds,"refProcessIds");
		
		// 获取被所有被引用的报表实例信息
		final Set<Long> reportProcessIds_allEntity = ApproveUtils.getInstance()
                .getApproveRefReportProcessInfoWithAllEntity(selBillIds);
		// Saved under "refProcessIds_all", which doDelete does not read back.
		saveRefObject(reportProcessIds_allEntity,"refProcessIds_all");
		// 已取消的删除不记日志
		if (e.isCancel()) {
			return;
		}
		// 保存生成操作的日志
		final QFilter qFilter = new QFilter("id", "in", selBillIds);
		// Loads the bill number and org fields that the history record without references needs.
		final DynamicObjectCollection query = QueryServiceHelper.query("eb_approvebill",
				"id, billno, eborgid, orgviewid", new QFilter[] { qFilter });
		ApproveUtils.getInstance().addHistoryApproveRecordWithoutRefer(selBillIds, query,
                "delete", ResManager.loadKDString("删除", "", "", new Object[0]));
	}

	/**
	 * 校验当前用户和创建人是否符合条件
	 * 
	 * @param dataEntity
	 * @param approveAndCreateMap
	 * @param currentUser
	 * @param modelManage
	 * @param e
	 * @return
	 */
	private boolean deleteCreateValidate(final ExtendedDataEntity dataEntity,
			final Map<Long, Long> approveAndCreateMap, final Long currentUser, final boolean modelManage,
			final BeforeOperationArgs e) {
		// A model manager may delete any bill; otherwise the bill's creator must be the current
		// user.
		if (modelManage) {
			return true;
		}
		final Long approveCreate = approveAndCreateMap.get(IDUtils.toLong(dataEntity.getBillPkId()));
		if (approveCreate.equals(currentUser)) {
			return true;
		}
		final String message = ResManager.loadKDString("仅创建人和体系管理员可以删除单据。", "AuditOp_16", "epm-eb-opplugin");
		final String title = ResManager.loadKDString("创建人检查", "AuditOp_17", "epm-eb-opplugin");
		// Adds an error row for this bill only; whether the whole operation is cancelled is
		// decided in b4ExeDelete.
		this.addErrMessage(dataEntity, message, title);
		return false;
	}

	/**
	 * 添加错误信息
	 * @param dataEntity
	 * @param errMsg
	 * @param title
	 */
	private void addErrMessage(final ExtendedDataEntity dataEntity, final String errMsg, final String title) {
		// Builds an Error-level entry tied to the bill's primary key and entity index, always with
		// row 0, so it applies to the bill as a whole and not to an entry row.
		final Object pkId = dataEntity.getDataEntity().getPkValue();
		final int dataIndex = dataEntity.getDataEntityIndex();
		final int rowIndex = 0;
		final ErrorLevel errorLevel = ErrorLevel.Error;
		final ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
				"BeforeExecuteOperationTransactionSample", title, errMsg, errorLevel);
		operationResult.addErrorInfo(errInfo);
	}
	/**
	 * Stores the object as JSON in the option variables, which carry it from the
	 * before-transaction checks to the end-of-transaction handlers.
	 */
	private void saveRefObject(final Object object,final String variableKey){
		getOption().setVariableValue(variableKey, SerializationUtils.toJsonString(object));
	}
	private void saveRefObjectBase64(final Object object,final String variableKey){
		getOption().setVariableValue(variableKey, SerializationUtils.serializeToBase64(object));
	}
	@SuppressWarnings("unchecked")
	private <T> T getSavedObj(final String variableKey,final Class<?> valueType){
        // An empty or missing value gives a new instance of valueType, such as an empty HashSet,
        // so callers never get null.
        final String savedValue = getOption().getVariableValue(variableKey, "");
        if (StringUtils.isEmpty(savedValue)) {
        	return (T) TypesContainer.createInstance(valueType);
		}
		return (T) SerializationUtils.fromJsonString(savedValue, valueType);
	}
	
	@SuppressWarnings("unchecked")
	private <T> T getSavedObjBase64(final String variableKey,final Class<?> valueType){
		final String savedValue = getOption().getVariableValue(variableKey, "");
		if (StringUtils.isEmpty(savedValue)) {
			return (T) TypesContainer.createInstance(valueType);
		}
		return (T) SerializationUtils.deSerializeFromBase64(savedValue);
	}
	private void deleteValidate(final BeforeOperationArgs e,final Set<Long> approveReportProcessIds) {
		final List<ExtendedDataEntity> dynamicObjects = e.getValidExtDataEntities();
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return;
		}
		final Set<Long> approvebillIds = new HashSet<>(16);
		final Map<Long, String> approvebillNames = new HashMap<>(16);
		for (final ExtendedDataEntity dynamicObject : dynamicObjects) {
			approvebillIds.add(IDUtils.toLong(dynamicObject.getBillPkId()));
			approvebillNames.put(IDUtils.toLong(dynamicObject.getBillPkId()), dynamicObject.getBillNo());
		}
		if (CollectionUtils.isNotEmpty(approvebillIds)) {
			// A bill with no report processes has nothing to check and can be deleted.
			if (CollectionUtils.isEmpty(approveReportProcessIds)) {
				// 无报表、直接删除
				return;
			}
			final QFilter qFilter = new QFilter("id", "in", approveReportProcessIds);
			final DynamicObjectCollection reportProcess = QueryServiceHelper.query("eb_reportprocess",
					"status,approvebill", qFilter.toArray());
			if (CollectionUtils.isNotEmpty(reportProcess)) {
				final StringBuilder sb = new StringBuilder();
				final Set<Long> errApprovebillIds = new HashSet<>(16);
				for (final DynamicObject process : reportProcess) {
					// UNDERWAY or COMPLETED processes block deletion and cancel the whole
					// operation, not only the bill they belong to.
					if (StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), process.getString("status"))
							|| StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), process.getString("status"))) {
						// 已提交、已审批、不允许删除
						e.setCancel(true);
						// The set add makes each bill name appear only once even when several of
						// its processes are blocked.
						if (errApprovebillIds.add(process.getLong("approvebill"))) {
							sb.append(approvebillNames.get(process.getLong("approvebill"))).append("，");
						}
					}
				}
				if (StringUtils.isNotEmpty(sb.toString())) {
					// The last character, a trailing full-width comma, is cut off: bills A and B
					// give "A，B，", which becomes "A，B".
					e.setCancelMessage(ResManager.loadResFormat("审批单“%1”，存在状态为已提交或已审批的报表，请检查。",
							"AuditOp_15", "epm-eb-opplugin", sb.toString().subSequence(0, sb.length() - 1)));
				}
			}
		}
	}

	/**
	 * 校验该单据是否都可以驳回.
	 * @param e
	 */
	private void checkRejection(final BeforeOperationArgs e) {
		final DynamicObject[] dynamicObjects = e.getDataEntities();
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return;
		}
		final ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[dynamicObjects.length];
		for (int i = 0; i < dynamicObjects.length; i++) {
			// Each entity is wrapped with its array position as both indexes so the validator can
			// report per bill.
			dataEntities[i] = new ExtendedDataEntity(dynamicObjects[i], i, i);
		}
		// A one-element array serves as an out parameter for the validator's message.
		final String errMsg[] = new String[1];
		// A true result means some bill cannot be rejected, and the validator's message becomes
		// the cancel message.
		boolean illegal = new ApproveBillValidator().checkBillsValid(dataEntities, null, errMsg);
		if (illegal) {
			e.setCancel(true);
			e.setCancelMessage(errMsg[0]);
		}
	}
	/**
	 * 撤销处理<br>
	 * 分两种情况，<br>1:在我的申请点撤销：直接删除单据<br>2:在审批历史点撤销：只做撤销处理<br>
	 * @param canDoBills
	 */
	private void doUnsubmit(final Set<Long> canDoBills) {
		// History, adjustment reversal and the TEMPSAVE process update run for every withdraw; the
		// steps after that need option variables.
		final Map<String, String> variables = getOption().getVariables();
		ApproveUtils.getInstance().addHistoryApproveRecord(canDoBills,
                "unsubmit01", ResManager.loadKDString("撤销", "", "", new Object[0]));
		DataDecomposeService.getInstance().rejectAdjust(canDoBills);
        // 变更上报进程状态
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills,
                BgTaskStateEnum.TEMPSAVE, getOption(),
                getOperationResult());
		// With no variables, the method returns here, so central records and child bills are left
		// unchanged.
		if (variables == null || variables.size() == 0) {
			return;
		}
		// Deletes the bills outright only when this withdraw comes from a report and no approval
		// record exists; otherwise only the related allocation org data is removed.
		if (checkCanDeleteApproveBill(variables, canDoBills)) {
			// Process ids are read before the bills are deleted, because the lookups depend on the
			// bills.
			final Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(canDoBills);
			final Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(canDoBills);
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"),
					canDoBills.toArray());
			// 删除上报记录
			ReportProcessUtil.deleteApproveBill(approveReportProcessIds);
			// 删除上报记录的审批意见
			ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
			// 变更引用报表状态
			ApproveUtils.getInstance().updateRejectBillStatus(canDoBills, reportProcessIds);
		} else {
			// 删除拨付机构
			ApproveUtils.getInstance().deleteRelBailOrg(canDoBills);
		}
        // Rebuilds central sub-process submit records, including for bills the direct-delete path
        // has just removed.
        final Map<Long, ApproveBillInfo> billInfoMap = ApproveBillHelper.queryBill(canDoBills);
        for (final Map.Entry<Long, ApproveBillInfo> entry : billInfoMap.entrySet()) {
            final ApproveBillInfo billInfo = entry.getValue();
            if (billInfo.isCentralBill()) {
                // 处理中央审批单子流程
                CentralBillRptSubmitHelper.buildSubmitRecord(billInfo);
            }
        }
        delRefChildBills(canDoBills);
	}
	/**
	 * 判断该审批单是否可以直接删除(即，没有意见回复)
	 * @param variables
	 * @param canDoBills
	 * @return
	 */
	private boolean checkCanDeleteApproveBill(final Map<String, String> variables,final Set<Long> canDoBills){
		// Only the first element of the set is checked for approval records; with several bills,
		// which one comes first depends on HashSet order.
		final boolean containsKey = variables.containsKey("fromreport");
		if (containsKey) {
			final String variableValue = getOption().getVariableValue("fromreport");
			if ("fromreport".equals(variableValue) && 
					!new ApproveBillWF().hasApproveRecord(IDUtils.toLong(canDoBills.toArray()[0]))) {
				// 覆盖提交的单据，且该单据没有审批意见
				return true;
			}
		}
		return false;
	}
	/**
	 * 取得选中的表单数据
	 * @param e
	 * @return
	 */
	private Set<Long> getSelBillIds(final BeforeOperationArgs e) {
		// Reads the pruned valid list, so bills removed by an earlier check are left out;
		// duplicate ids collapse in the set.
		final List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
		final Set<Long> returns = new HashSet<>(dataEntities.size());
		if (CollectionUtils.isNotEmpty(dataEntities)) {
			final Iterator<ExtendedDataEntity> iterator = dataEntities.iterator();
			while (iterator.hasNext()) {
				final ExtendedDataEntity dataEntity = iterator.next();
				final Long billId = IDUtils.toLong(dataEntity.getBillPkId());// BillID
				returns.add(billId);
			}
		}
		return returns;
	}

	/**
	 * 取得选中的表单数据
	 * @param e
	 * @return
	 */
	private Set<Long> getSelBillIds(final EndOperationTransactionArgs e) {
		// Reads the "id" field from the processed entities; the same logic is used for the
		// after-operation arguments below.
		final DynamicObject[] dataEntities = e.getDataEntities();
		final Set<Long> returns = new HashSet<>(dataEntities.length);
		if (dataEntities.length > 0) {
			for (final DynamicObject dataEntity : dataEntities) {
				final Long billId = dataEntity.getLong("id");
				returns.add(billId);
			}
		}
		return returns;
	}
	/**
	 * 取得选中的表单数据
	 * @param e
	 * @return
	 */
	private Set<Long> getSelBillIds(final AfterOperationArgs e) {
		final DynamicObject[] dataEntities = e.getDataEntities();
		final Set<Long> returns = new HashSet<>(dataEntities.length);
		if (dataEntities.length > 0) {
			for (final DynamicObject dataEntity : dataEntities) {
				final Long billId = dataEntity.getLong("id");
				returns.add(billId);
			}
		}
		return returns;
	}
	/**
	 * 更新审批单状态
	 * @param fids
	 * @param status
	 */
	protected void updateBillStatus(Set<Long> fids,String status){
        ApproveBillSubmitHelper.getInstance().updateBillStatus(fids,
                status);
	}
	/**
	 * 删除被当做手工拨付的汇总数据的子审批单
	 * @param billIds
	 */
	private void delRefChildBills(final Set<Long> billIds){
		// Finds sub approval bills linked to the given bills; nothing happens when there are none.
		final Set<Long> subApproveBillIdLists = ApproveBillHelper.getSubApproveBillIdLists(billIds);
		if (subApproveBillIdLists.size() > 0) {
			// 变更引用报表状态
			final Set<Long> reportProcessIds = ApproveUtils.getInstance()
					.getApproveRefReportProcessIds(billIds);
			// Resets the status of reports referenced by the parent bills before the children are
			// removed.
			ApproveUtils.getInstance().updateRejectBillStatus(billIds, reportProcessIds);
			// 停掉子审批单的审批流
			ApproveUtils.getInstance().stopBillFlowInstance(subApproveBillIdLists);
            // 删掉子审批单
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"),
					subApproveBillIdLists.toArray());
        }
	}
}
