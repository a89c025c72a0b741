package kd.imc.irew.common.constant;

/**
 * Codes are strings compared with equals. The same value recurs across groups ("1" is a check
 * type, a date range and COMBO_YES), so a value means something only in its own group.
 */
public class IrewConstant {
	/**
	 * @description : 查验类型 - 查验登记-销方发票
	 */
	public static final String CHECK_TYPE_COLLECT_OUTPUT = "1";
	/**
	 * @description : 查验类型 - 查验登记-进项发票
	 */
	public static final String CHECK_TYPE_COLLECT_INTPUT = "2";
	/**
	 * @description : 查验类型 - 审核异常-销方异常
	 */
	public static final String CHECK_TYPE_AUDIT_OUTPUT = "3";
	/**
	 * @description : 查验类型 - 审核异常-进项异常
	 */
	public static final String CHECK_TYPE_AUDIT_INTPUT = "4";

	/**
	 * @description : 查验范围 - 近1周
	 */
	public static final String DATE_RANGE_1 = "1";
	/**
	 * @description : 查验范围 - 近1月
	 */
	public static final String DATE_RANGE_2 = "2";
	/**
	 * @description : 查验范围 - 近3月
	 */
	public static final String DATE_RANGE_3 = "3";
	/**
	 * @description : 查验范围 - 近6月
	 */
	public static final String DATE_RANGE_4 = "4";
	/**
	 * @description : 查验范围 - 近1年
	 */
	public static final String DATE_RANGE_5 = "5";
	/**
	 * @description : 查验范围 - 未查验
	 */
	public static final String DATE_RANGE_6 = "6";

	/**
	 * @description: 公用的下拉框属性值
	 */
	public static final String COMBO_YES = "1";

	/**
	 * In getDateRange, COMBO_YES as operateType derives dates from a range code, and COMBO_NO
	 * requires explicit start and end dates.
	 */
	public static final String COMBO_NO = "0";

	/**
	 * @description: 发票来源
	 */

	public static final String SOURCE_SYSTEM = "1";

	public static final String SOURCE_CUSTOM = "2";

	/**
	 * @description: 查验状态
	 */
	public static final String CHECK_STATUS_SUCCESS = "1";

	/**
	 * @description: 发票状态属性值
	 */
	public static final String INVOICE_STATUS_NORMAL = "0";

	public static final String INVOICE_STATUS_NOCONTROL = "1";

	/**
	 * The verify service flags INVOICE_STATUS_INVALID as void, and INVOICE_STATUS_RED along with
	 * "7" and "8" as red-flushed.
	 */
	public static final String INVOICE_STATUS_INVALID = "2";

	public static final String INVOICE_STATUS_RED = "3";

	public static final String INVOICE_STATUS_ABNORMAL = "4";

	/**
	 *@Description：报销状态
	 */
	public static final String EXPENS_STATUS_1 = "1"; // 1:未使用

	/**
	 * Statuses 30, 60, 65 and 70 are the ones the reuse rule counts as active claims. Status 1 is
	 * not counted.
	 */
	public static final String EXPENS_STATUS_30 = "30"; // 30:待审核

	public static final String EXPENS_STATUS_60 = "60"; // 60:审核中

	public static final String EXPENS_STATUS_65 = "65"; // 65:已付款

	public static final String EXPENS_STATUS_70 = "70"; // 70:已付款
}
