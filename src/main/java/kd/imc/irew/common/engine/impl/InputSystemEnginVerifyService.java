/*
 * Decides whether one input invoice triggers one preset warning rule, given that rule's engine
 * code. verifySystemEngin compares the code with each SysEngineEnum code in turn and returns on
 * the first match. Some rules read only fields of the invoice; reuse, tax blacklist, blacklist
 * list and sensitive words also query other entities. The expense-term rule reads its limits from
 * the irew_engine record numbered sys-012. It then uses isOverYear and getTermDate to decide which
 * limit applies.
 */
package kd.imc.irew.common.engine.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.irew.common.constant.InputInvoiceTypeEnum;
import kd.imc.irew.common.constant.IrewConstant;
import kd.imc.irew.common.engine.SysEngineEnum;
import kd.imc.irew.common.utils.DateUtils;
import kd.imc.irew.common.utils.InvoiceConvertUtils;
import kd.imc.irew.common.utils.PropertieUtil;

/**
 * <p>标题: InputSystemEnginVerifyService</p>
 * <p>描述: 进项预设规则预警验证服务</p>
 * Each rule returns true when the invoice triggers a warning. Rules other than MODIFY,
 * COMPANY, REUSE and EXPENSETERM run only when needCheck passes for the type; otherwise the
 * result is false.
 */
public class InputSystemEnginVerifyService {

	/**
	 * Only the expense-term rule logs, tracing how each claim was judged.
	 */
	private static Log LOGGER = LogFactory.getLog(InputSystemEnginVerifyService.class);

	/**
	 * @Description :@param invoice : 发票对象
	 * @Description :@param sysEngineNumber ：预警规则引擎编码
	 * @Description :@return 是否命中预警规则
	 */
	public static boolean verifySystemEngin(DynamicObject invoice, String sysEngineNumber) {
		// 进项发票类型ID
		Long invoiceType = invoice.getLong("invoice_type_id");

		// 发票手工修改（修改标识）
		if (SysEngineEnum.MODIFY.getEngineCode().equals(sysEngineNumber)) {
			// Only is_revise "1" is a hit; any other value, empty included, is not.
			return "1".equals(invoice.getString("is_revise"));
		}
		// 发票印章（需盖章的发票类型，且未加盖印章）
		else if (SysEngineEnum.COMPANY.getEngineCode().equals(sysEngineNumber)) {
			// A hit needs both a seal-requiring type and a company_seal other than "1".
			return InvoiceConvertUtils.isCompanySealInvoice(invoiceType)
					&& !"1".equals(invoice.getString("company_seal"));
		}
		// 发票重复使用
		else if (SysEngineEnum.REUSE.getEngineCode().equals(sysEngineNumber)) {
			String serialNo = invoice.getString("serial_no");
			String expenseStatus = invoice.getString("expense_status");
			// An invoice not in a used expense state is never a reuse hit, so the relation query
			// is skipped.
			if (!InvoiceConvertUtils.isUsed(expenseStatus)) {
				return false;
			}
			QFilter expenseFilter = new QFilter("serial_no", "=", serialNo);
			expenseFilter = expenseFilter.and("status", "in",
					new String[] { IrewConstant.EXPENS_STATUS_30, IrewConstant.EXPENS_STATUS_60,
							IrewConstant.EXPENS_STATUS_65, IrewConstant.EXPENS_STATUS_70 });
			// At most two rows are fetched; two relations with this serial in status 30, 60, 65 or
			// 70 mean the invoice is on more than one claim.
			DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "id",
					expenseFilter.toArray(), null, 2);
			return !CollectionUtils.isEmpty(collection) && collection.size() > 1;
		}
		// 报销期限校验规则
		else if (SysEngineEnum.EXPENSETERM.getEngineCode().equals(sysEngineNumber)) {
			// The expense-term rule is applied regardless of invoice type.
			return expenseTermEngineResult(invoice);
		}
		else if (InputInvoiceTypeEnum.needCheck(invoiceType)) {

			// 发票真伪查验
			if (SysEngineEnum.CHECK.getEngineCode().equals(sysEngineNumber)) {
				// Any check_status other than "1", empty included, is treated as not verified and
				// warns.
				return !IrewConstant.CHECK_STATUS_SUCCESS.equals(invoice.getString("check_status"));
			}
			// 电子发票源文件
			else if (SysEngineEnum.ORIGINAL.getEngineCode().equals(sysEngineNumber)) {
				String invoiceCode = invoice.getString("invoice_code");
				String invoiceNo = invoice.getString("invoice_no");
				// 验证原文状态
				if (InvoiceConvertUtils.checkOriginalState(invoiceType, invoiceCode, invoiceNo)) {
					return !"1".equals(invoice.getString("original_state"));
				}
			}
			// 发票作废
			else if (SysEngineEnum.CANCEL.getEngineCode().equals(sysEngineNumber)) {
				return IrewConstant.INVOICE_STATUS_INVALID.equals(invoice.getString("invoice_status"));
			}
			// 发票红冲
			else if (SysEngineEnum.REDFLUSH.getEngineCode().equals(sysEngineNumber)) {
				// The red-flush statuses are "3", "7" and "8"; "2" is handled by the void rule
				// above.
				return IrewConstant.INVOICE_STATUS_RED.equals(invoice.getString("invoice_status"))
						|| "7".equals(invoice.getString("invoice_status"))
						|| "8".equals(invoice.getString("invoice_status"));
			}
			// 个人发票
			else if (SysEngineEnum.PERSONAL.getEngineCode().equals(sysEngineNumber)) {
				return InvoiceConvertUtils.isPersonInvoice(invoice.getString("buyer_tax_no"),
						invoice.getString("buyer_name"), invoiceType);

			}
			// 税务黑名单
			else if (SysEngineEnum.TAXBLACK.getEngineCode().equals(sysEngineNumber)) {
				// 销方税号
				String salerTaxNo = invoice.getString("saler_tax_no");
				// Without a seller tax number there is nothing to match, so the query is skipped.
				if (StringUtils.isEmpty(salerTaxNo)) {
					return false;
				}
				QFilter blackListFilter = new QFilter("tax_payer_no", "=", salerTaxNo);
				// Entries of black_list_type "4" are excluded; any other row with this tax number
				// is a hit.
				QFilter blacklistTypeFilter = new QFilter("black_list_type", "!=", "4");
				DynamicObject blackListData = QueryServiceHelper.queryOne("rim_black_list_data",
						"case_detail, case_nature", new QFilter[] { blackListFilter, blacklistTypeFilter });
				return !ObjectUtils.isEmpty(blackListData);
			}
			// 黑名单列表
			else if (SysEngineEnum.BLACKLIST.getEngineCode().equals(sysEngineNumber)) {
				// 销方税号(number)等于黑名单列表中列表中的number，则为黑名单；
				String salerTaxNo = invoice.getString("saler_tax_no");
				if (StringUtils.isEmpty(salerTaxNo)) {
					return false;
				}
				QFilter enableFilter = new QFilter("enable", "=", "1");
				// Every enabled entry is loaded on each call and matched in memory by exact
				// equality with the seller tax number.
				DynamicObjectCollection blacklist = QueryServiceHelper.query("bdm_blacklist_config","number, name", new QFilter[] { enableFilter });
				for (DynamicObject blackInfo : blacklist) {
					if (salerTaxNo.equals(blackInfo.getString("number"))) {
						return true;
					}
				}
				return false;
			}
			// 敏感词列表
			else if (SysEngineEnum.SENSITIVEWORDLIST.getEngineCode().equals(sysEngineNumber)) {
				// 获取发票商品名称
				String serialNo = invoice.getString("serial_no");
				// 子表查询
				String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
				QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
				// The full record is loaded from the entity for this invoice type so that its
				// items entry can be read.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity,
						PropertieUtil.getAllPropertiesSplitByComma(entity, true),
						new QFilter[] { serialFilter });
				QFilter enableFilter = new QFilter("enable", "=", "1");
				DynamicObjectCollection sensitiveCollect = QueryServiceHelper.query("bdm_sensitive_wordlist",
						"number, name", new QFilter[] { enableFilter });
				if (dynamicObject != null) {
					// A hit occurs when any goods name contains any enabled word's name as a
					// substring; an empty goods name or word name is no hit. Any exception here yields
					// false.
					try {
						DynamicObjectCollection itemsCollect = dynamicObject.getDynamicObjectCollection("items");
						for (DynamicObject item : itemsCollect) {
							// 商品名称
							String goodsName = item.getString("goods_name");
							for (DynamicObject sensitive : sensitiveCollect) {
								String target = sensitive.getString("name");
								// 判断是否被包含
								if (StringUtils.contains(goodsName, target)) {
									return true;
								}
							}
						}
					} catch (Exception e) {
						// 商品名称列查询异常
						return false;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns true only when the claim is late; a null invoice, a missing claim or invoice date,
	 * or a missing sys-012 record gives false.
	 */
	private static boolean expenseTermEngineResult(DynamicObject invoice) {
		if (invoice == null) {
			return false;
		}

		String serialNo = invoice.getString("serial_no");
		// 报销申请日期
		Date expenseTime = invoice.getDate("expense_time");
		// 发票日期
		Date invoiceDate = invoice.getDate("invoice_date");

		if (expenseTime == null || invoiceDate == null) {
			return false;
		}
		// 报销期限（天）
		QFilter numberFilter = new QFilter("number", "=", SysEngineEnum.EXPENSETERM.getEngineCode());
		DynamicObject configObject = QueryServiceHelper.queryOne("irew_engine",
				"expense_term, over_year, close_month", new QFilter[] { numberFilter });
		if (configObject == null) {
			return false;
		}
		// This is the claim limit in days.
		int expenseTerm = configObject.getInt("expense_term");
		// 是否允许跨年（0：否  1：是）
		String overYear = configObject.getString("over_year");
		// 截至月份
		String closeMonth = configObject.getString("close_month");

		// 是否跨年
		boolean isOverYear = isOverYear(invoiceDate, expenseTime);
		// 报销申请时间
		// Only the claim time is cut to midnight; invoiceDate keeps its time of day.
		expenseTime = DateUtils.trunc(expenseTime);

		// Across a year boundary, over_year "0" forbids the claim outright; any other value allows
		// it, subject to the close-month deadline and the day limit.
		if (isOverYear) {
			// 跨年
			if ("0".equals(overYear)) {
				// 0：否  1：是
				LOGGER.info("{}:报销期限不允许跨年，实际跨年", serialNo);
				return true;
			} else {
				Date termDate = getTermDate(invoiceDate, closeMonth);
				LOGGER.info("报销期限，serialNo:{}, closeMonth：{}, termDate:{}, expenseTime:{}",
						serialNo, closeMonth, termDate, expenseTime);
				// The claim time has been cut to midnight and termDate is midnight on the last day
				// of the close month, so a claim on that day still passes; closeMonth "03" gives
				// the 31st of March of the year after the invoice.
				if (expenseTime.compareTo(termDate) > 0) {
					LOGGER.info("{}:报销期限允许跨年，实际跨年，但报销时间超出第二年报销截止月份的最后一天", serialNo);
					return true;
				}

				// 已跨年
				int days = (int) ((expenseTime.getTime() - invoiceDate.getTime()) / (1000 * 60 * 60 * 24));
				LOGGER.info("{}: 已跨年报销期限相差天数: {}", serialNo, days);
				// A difference equal to the limit still passes; only more days warns.
				if (days > expenseTerm) {
					LOGGER.info("{}:报销期限已跨年，但超出报销期限", serialNo);
					return true;
				}
			}
		} else {
			// 未跨年
			int days = (int) ((expenseTime.getTime() - invoiceDate.getTime()) / (1000 * 60 * 60 * 24));
			LOGGER.info("{}: 未跨年报销期限相差天数: {}", serialNo, days);
			if (days > expenseTerm) {
				LOGGER.info("{}:报销期限未跨年，但超出报销期限", serialNo);
				return true;
			}
		}
		return false;
	}

	/*
	 * 根据截至月份，获取报销期限
	 * */
	private static Date getTermDate(Date invoiceDate, String closeMonth) {
		// The year is read from the first four characters of DateUtils.format output, and the
		// close month falls in the following year.
		int year = Integer.parseInt(DateUtils.format(invoiceDate).substring(0, 4));
		int nextYear = year + 1;
		StringBuilder termYearMonth = new StringBuilder();
		termYearMonth.append(nextYear).append("-").append(closeMonth);
		// Parsing "yyyy-MM" gives midnight on the first of that month; adding one month and
		// subtracting one day gives the month's last day, such as the 29th for February in a leap
		// year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");

		Date date = null;
		try {
			date = simpleDateFormat.parse(termYearMonth.toString());
		} catch (ParseException e) {
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}

	/**
	 * Any change in the year digits counts, even between two dates one day apart across New Year.
	 */
	private static boolean isOverYear(Date startDate, Date endDate) {
		String startDateStr = DateUtils.format(startDate);
		String endDateStr = DateUtils.format(endDate);

		return !startDateStr.substring(0, 4).equals(endDateStr.substring(0, 4));
	}

}
