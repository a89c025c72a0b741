/*
 * Provides the base class for services that run warning schemes over invoices and record
 * per-invoice audit results. getInstance chooses the concrete service by check type, and
 * subclasses supply the scheme execution and the invoice queries. The shared helpers turn a range
 * code or explicit dates into an audit window. They also read the serials of audit results already
 * handled for an engine and scheme pair, and delete that pair's unhandled results for given
 * serials, so handled rows stay untouched.
 */
package kd.imc.irew.common.engine;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.irew.common.constant.IrewConstant;
import kd.imc.irew.common.constant.IrewEntityConstant;
import kd.imc.irew.common.engine.impl.InputInvoiceAuditService;
import kd.imc.irew.common.utils.DateUtils;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 审核异常查询条件构造器
 */

public abstract class InvoiceAuditService {

	/**
	 * Only the input types "2" and "4" get an instance; the output types "1" and "3" and any other
	 * value return null, so callers must check for null.
	 */
	public static InvoiceAuditService getInstance(String checkType) {
		InvoiceAuditService invoiceAuditService = null;
		if (StringUtils.equals(IrewConstant.CHECK_TYPE_AUDIT_INTPUT, checkType)
				|| StringUtils.equals(IrewConstant.CHECK_TYPE_COLLECT_INTPUT, checkType)) {
			invoiceAuditService = new InputInvoiceAuditService();
		}
		return invoiceAuditService;
	}

	/**
	 * @description: 执行方案
	 * @param schemeObject 方案对象
	 * @param operateType  操作类型 0：自定义规则，1：预设规则
	 * @param startDate    审核开始时间
	 * @param endDate      审核结束时间
	 */
	public abstract void executeScheme(DynamicObject schemeObject, String operateType, Date startDate, Date endDate);

	/**
	 * @description: 执行预警方案
	 * @param schemeObject 方案对象
	 */
	public void executeScheme(DynamicObject schemeObject) {
		// Runs in range-code mode ("1") with null dates; in getDateRange that branch never reads
		// the dates passed in.
		executeScheme(schemeObject, IrewConstant.COMBO_YES, null, null);
	}

	/**
	 * @description: 分批查询方案
	 * @param schemeObject
	 * @param isScheduleTask
	 * @return
	 */
	public abstract List<Map<String, Object>> queryInvoices(Object engineId, DynamicObject schemeObject, List<Long> schemeIds, Date startDate,
			Date endDate, boolean isScheduleTask);

	
	/**
	 * @description: 查询发票
	 * @param schemeObject
	 * @param isScheduleTask
	 * @return
	 */
	public abstract List<Map<String, Object>> queryInvoices(DynamicObject schemeObject, boolean isScheduleTask);

	/**
	 * @description: 解析时间
	 * @param dateRange 时间范围
	 * @param operateType operate
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public Pair<Date, Date> getDateRange(String dateRange, String operateType, Date startDate, Date endDate) {
		Date startAuditDate = null;
		Date endAuditDate = null;
		// Range-code mode needs a non-empty code; with an empty code, or with an operateType other
		// than "0" or "1", both ends stay null.
		if (IrewConstant.COMBO_YES.equals(operateType) && !StringUtils.isEmpty(dateRange)) {
			Date nowDate = new Date();
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(nowDate);

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(nowDate);
			// The end is midnight at the start of tomorrow, so all of today falls inside the
			// window.
			endCal.add(Calendar.DATE, 1);
			endAuditDate = DateUtils.trunc(endCal.getTime());
			if (StringUtils.equals(IrewConstant.DATE_RANGE_1, dateRange)) {
				// Adding -7 to DAY_OF_WEEK moves the date back seven days, the same as adding -7
				// to DATE.
				startCal.add(Calendar.DAY_OF_WEEK, -7);
			} else if (StringUtils.equals(IrewConstant.DATE_RANGE_2, dateRange)) {
				startCal.add(Calendar.MONTH, -1);
			} else if (StringUtils.equals(IrewConstant.DATE_RANGE_3, dateRange)) {
				startCal.add(Calendar.MONTH, -3);
			} else if (StringUtils.equals(IrewConstant.DATE_RANGE_4, dateRange)) {
				startCal.add(Calendar.MONTH, -6);
			} else if (StringUtils.equals(IrewConstant.DATE_RANGE_5, dateRange)) {
				startCal.add(Calendar.YEAR, -1);
			}
			// For code "6" or an unknown code the start is not moved, so the start is today's
			// midnight; for code "2" run at 14:00, the start is midnight on the same day-of-month
			// one month earlier.
			startAuditDate = DateUtils.trunc(startCal.getTime());
		} else if (IrewConstant.COMBO_NO.equals(operateType)) {
			// Manual mode ("0") needs both dates and otherwise throws KDException with code 2001.
			if (startDate == null || endDate == null) {
				throw new KDException(new ErrorCode("2001", ResManager.loadKDString("审计开始时间和审计结束时间必填", "InvoiceAuditService_0",
						"imc-irew-common", new Object[0])), new Object[0]);
			}
			startAuditDate = DateUtils.trunc(startDate);
			// The end is moved to the next day's midnight so the chosen end day counts; when the
			// start and end are the same day, the window spans 24 hours.
			endAuditDate = DateUtils.trunc(DateUtils.addDay(endDate, 1));
		}
		return Pair.of(startAuditDate, endAuditDate);
	}

	/**
	 * @description: 获取以及处理的记录
	 * @param engineId
	 * @param schemeId
	 * @return
	 */
	public Set<String> getHandledResultSerialNos(Object engineId, Object schemeId) {
		// Only results with handle_status "1" for this engine and scheme are returned; with no
		// rows the method returns an empty set, never null.
		QFilter engineFilter = new QFilter("customize_engine_id", "=", engineId);
		QFilter schemeFilter = new QFilter("warning_scheme_id", "=", schemeId);
		QFilter handleFilter = new QFilter("handle_status", "=", IrewConstant.COMBO_YES);
		DynamicObjectCollection handledResult = QueryServiceHelper.query(IrewEntityConstant.AUDIT_RESULT,
				"serial_no", new QFilter[] { engineFilter, schemeFilter, handleFilter });
		Set<String> handledSerialNos = Sets.newHashSet();
		if (!CollectionUtils.isEmpty(handledResult)) {
			handledSerialNos = handledResult.stream().map(row -> row.getString("serial_no"))
					.collect(Collectors.toSet());
		}
		return handledSerialNos;
	}

	/**
	 * @description: 删除未处理的结果
	 * @param engineId
	 * @param schemeId
	 * @param invoiceSerialNos
	 */
	public void deleteUnHandleResult(Object engineId, Object schemeId, Set<String> invoiceSerialNos) {

		QFilter engineFilter = new QFilter("customize_engine_id", "=", engineId);
		QFilter schemeFilter = new QFilter("warning_scheme_id", "=", schemeId);
		QFilter handleFilter = new QFilter("handle_status", "=", IrewConstant.COMBO_NO);
		// All four filters must match, so rows already handled ("1") and serials outside the given
		// set are kept.
		QFilter serialFilter = new QFilter("serial_no", "in", invoiceSerialNos);
		DeleteServiceHelper.delete(IrewEntityConstant.AUDIT_RESULT,
				new QFilter[] { engineFilter, schemeFilter, handleFilter, serialFilter });

	}

}
