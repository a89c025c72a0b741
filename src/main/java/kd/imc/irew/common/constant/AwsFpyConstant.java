/*
 * Maps message-type keys for invoice-service calls to two things: a request path in URL_MAP and a
 * numeric event-type code, held as a string, in EVENTTYPE_MAP. Callers pass one of the String
 * constants to getUrl or getEventType. Each getter is a plain HashMap lookup that yields null when
 * the key has no entry in that map. The key sets differ: the legacy MSG_FPDK_ login, deduction and
 * query keys and every MSG_NEW_ key appear only in URL_MAP, and the mail, yunpiao and task keys
 * appear only in EVENTTYPE_MAP. The MSG_FPDK_CERT_ keys, MSG_RECOGNITION, MSG_CHECK and a few
 * others appear in both. Both maps are private and are filled once during class initialization;
 * after that this class only reads them.
 */
package kd.imc.irew.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Each message-type constant is used in this class only as a map key, so a new type needs an entry
 * in URL_MAP, EVENTTYPE_MAP or both before either getter returns anything but null for it.
 */
public class AwsFpyConstant {

	/** 第一次登录 **/
    public static final String MSG_FPDK_FIRST_LOGIN = "fpdk_first_login";
    
    /** 第二次登录 **/
    public static final String MSG_FPDK_SECOND_LOGIN = "fpdk_second_login";
   
    /** 抵扣统计查询 **/
    public static final String MSG_FPDK_DKTJCX = "fpdk_dkgx_dktjcx";
    
    /** 未抵扣统计查询 **/
    public static final String MSG_FPDK_WKTJCX = "fpdk_dkgx_wktjcx";
    
    /** 抵扣勾选接口**/
    public static final String MSG_FPDK_DKGX = "fpdk_dkgx_gxInvoices";
    
    /** 不抵扣勾选接口 **/
    public static final String MSG_FPDK_BDKGX = "fpdk_bdkgx_gxInvoices";
    
    /** 生成抵扣统计报表 **/
    public static final String MSG_FPDK_SCDKTJBB = "fpdk_scdktjbb";
    
    /** 取消抵扣统计报表 **/
    public static final String MSG_FPDK_QXDKTJBB = "fpdk_qxdktjbb";
    
    /** 全量信息导入-查询接口 **/
    public static final String MSG_FPDK_QUERYINVOICE = "fpdk_queryInvoice";
    
	/** 全量信息导入-勾选接口 **/
    public static final String MSG_FPDK_GXCONFIRM = "fpdk_gxConfirm";
    
    // 扣税凭证
    /** 第一次登录 **/
    public static final String MSG_NEW_FPDK_LOGIN = "new_fpdk_login";
    
    /** 抵扣统计查询 **/
    public static final String MSG_NEW_FPDK_DKTJCX = "new_fpdk_dkgx_dktjcx";
    
    /** 未抵扣统计查询 **/
    public static final String MSG_NEW_FPDK_WKTJCX = "new_fpdk_dkgx_wktjcx";
    
    /** 抵扣勾选接口**/
    public static final String MSG_NEW_FPDK_DKGX = "new_fpdk_gxInvoices";
    
    /** 不抵扣勾选接口**/
    public static final String MSG_NEW_NOT_FPDK_DKGX = "new_not_fpdk_gxInvoices";
    
    /**
     * Custom-bill deduction selection; maps to /fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4 and,
     * like every MSG_NEW_ key, has no event type.
     */
    public static final String MSG_NEW_FPDK_CUSTOM_DKGX = "new_fpdk_custom_gxInvoices";
    
    /**
     * Custom-bill counterpart for not deducting; its path differs from the one above only in bdkgx
     * versus dkgx.
     */
    public static final String MSG_NEW_NOT_FPDK_CUSTOM_DKGX = "new_not_fpdk_custom_gxInvoices";
    
    /** 生成抵扣统计报表 **/
    public static final String MSG_NEW_FPDK_SCDKTJBB = "new_fpdk_scdktjbb";
    
    /** 取消抵扣统计报表 **/
    public static final String MSG_NEW_FPDK_QXDKTJBB = "new_fpdk_qxdktjbb";
    
    /** 企业发票勾选确认接口 **/
    public static final String MSG_NEW_FPDK_GXCONFIRM = "new_fpdk_gxConfirm";
    
    /** 全量信息导入-查询接口 **/
    public static final String MSG_NEW_FPDK_QUERYINVOICE = "new_fpdk_queryInvoice";
    /**
     * Custom-bill query; resolves to /fpdk-gov/fpdk/customBill/query?fpdk_type=4.
     */
    public static final String MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE ="new_fpdk_queryCustomInvoice";
    
    /**
     * This key and the next resolve to the query/ygxInvoices and query/ygxCustomBill paths
     * respectively, the second being the custom-bill variant.
     */
    public static final String MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE ="new_fpdk_texperiod_queryInvoice";
    public static final String MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE ="new_fpdk_texperiod_queryCustomInvoice";
    
    /** 获取应勾选税款所属期接口 **/
    public static final String MSG_NEW_FPDK_GET_TAX_PERIOD = "new_fpdk_gettaxperiod";
    
    /** 发票批量下载申请查询接口  **/
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY = "new_fpdk_inputDownloadQuery";
    
    /** 本地证书获取税款所属期 **/
    public static final String MSG_FPDK_CERT_GET_TAX_PERIOD = "fpdk_getTaxPeriod";
    
    /** 本地证书查询接口 **/
    public static final String MSG_FPDK_CERT_QUERY_INVOICES = "fpdk_queryInvoices";
    
    /** 获取报表数据接口 **/
    public static final String MSG_FPDK_CERT_GET_STATISTIC_TABLE = "fpdk_getStatisticTable";
    
    /** 生成统计表预览报表 **/
    public static final String MSG_FPDK_CERT_CREATE_STATISTIC_TABLE = "fpdk_createStatisticTable";
    
    /** 取消统计表预览表 **/
    public static final String MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE = "fpdk_cancelStatisticTable";
    
    /** 生成统计表报表 **/
    public static final String MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE = "fpdk_confirmStatisticTable";
    
    /** 发票勾选申请接口 **/
    public static final String MSG_FPDK_CERT_SELECT_IINVOICES = "fpdk_selectInvoices";
    
    /** 发票批量下载申请接口 **/
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY = "fpdk_downloadInvoicesApply";
    
    /** 发票批量下载查询接口 **/
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY = "fpdk_downloadInvoicesQuery";
    
    /** 黑名单下载 **/
	public static final String MSG_BLACK_LIST_DOWNLOAD = "download_blackList";
    /** 查验 **/
	public static final String MSG_CHECK = "aws_check";
	/** ocr **/
	public static final String MSG_RECOGNITION = "msg_recognition";
	/** ocr **/
	public static final String PURE_RECOGNITION = "pure_recognition";
	/** 接收云平台地点信息 **/
	public static final String MSG_PLACEMAP = "msg_placemap";
	/** 获取account-link的key **/
	public static final String MSG_GET_LINK_KEY = "get_link_key";
	/** 获取用户标识 **/
	public static final String MSG_GET_USER_KEY = "get_user_key";
	/** 获取二维码 **/
	public static final String MSG_QR_CODE = "get_qrcode";
	//进项数电接收云平台的票据信息
	public static final String MSG_QUERY_INVOICE = "query_invoice";
	//区块链查验
	public static final String MSG_BLOCK_CHAIN_CHECK = "block_chain_check";
	//短信验证码
	public static final String SEND_VERIFY_CODE = "send_verify_code";
	//绑定邮箱
	public static final String BIND_MAIL = "bind_mail";
	//已绑定邮箱列表
	public static final String MYMAIL_LIST = "mymail_list";
	//解除绑定邮箱
	public static final String UNBAND_MAIL = "unbind_mail";
	//云票接口
	public static final String MSG_YUNPIAO_VALIDATE_CODE = "yunpiao_validatecode";
	//云票授权
	public static final String MSG_YUNPIAO_AUTHORIZATION = "yunpiao_authorization";
	//云票提取
	public static final String MSG_YUNPIAO_QUERY_INVOICE = "yunpiao_query_invoice";
	//归集任务
	public static final String MAIL_TASK = "mail_task";
	//重试任务
	public static final String MAIL_RETRYTASK = "mail_retrytask";
	//删除任务
	public static final String MAIL_DELTASK = "mail_deltask";
	//生成pdf
	public static final String MSG_CREATE_INVOICE_PDF = "create_invoice_pdf";

	/**
	 * Has event type "30" but no URL_MAP entry, so getUrl returns null for it.
	 */
	public static final String MSG_COLLECT_CONFIRM = "msg_collect_confirm";

	/**
	 * This key and the next three carry event types "31" to "34" in declaration order and have no
	 * path in URL_MAP.
	 */
	public static final String MSG_TASK_LIST = "msg_task_list";

	public static final String MSG_TASK_RETRY = "msg_task_retry";

	public static final String MSG_TASK_DEL = "msg_task_del";

	public static final String MSG_QUERY_SERIALNO = "msg_query_serial";

	/**
	 * This key and the next three have paths in URL_MAP but no event type; the first two use the
	 * /polling prefix, the other two /m4.
	 */
	public static final String MSG_POLLING = "msg_polling";

	public static final String MSG_RECEIPT = "msg_receipt";

	public static final String MSG_STATUS_UPDATE = "msg_status_update";

	public static final String MSG_GET_INVOICE_BY_EXPENSE = "msg_getInvoiceByExpense";

	/**
	 * Maps to the contract-recognition path, the only /m3 path in URL_MAP that has no event type.
	 */
	public static final String MSG_CONTRACT = "msg_contract";


    /**
     * Looks the key up in URL_MAP; a key absent from that map, or null, gives null. For example,
     * getUrl(MSG_CHECK) returns "/m3/bill/firmament/img/invoice/check", while
     * getUrl(MSG_TASK_LIST) returns null because that key has only an event type. The result is a
     * path, not a full URL; no host is added here.
     */
    public static String getUrl(String fpdk_type){
        return URL_MAP.get(fpdk_type);
    }

    /**
     * Looks the key up in EVENTTYPE_MAP and returns its code as a String from "1" to "35", or null
     * when absent. For example, getEventType(MSG_CHECK) gives "11", while
     * getEventType(MSG_NEW_FPDK_DKGX) gives null because no MSG_NEW_ key has a code.
     */
    public static String getEventType(String fpdk_type){
        return EVENTTYPE_MAP.get(fpdk_type);
    }

    /**
     * eventtype map
     */
    private static final Map<String, String> EVENTTYPE_MAP = new HashMap<>();

    static {
        // Codes run consecutively from "1" to "35" with no repeats, so the next free code is "36".
        // A put with an existing key would silently replace its code, since HashMap keeps the last
        // value.
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_TAX_PERIOD, "1");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_QUERY_INVOICES, "2");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_STATISTIC_TABLE, "3");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CREATE_STATISTIC_TABLE, "4");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE, "5");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE, "6");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_SELECT_IINVOICES, "7");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY, "8");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY, "9");
        // MSG_RECOGNITION gets "10" here, while PURE_RECOGNITION gets "35" further down and,
        // unlike MSG_RECOGNITION, has no path in URL_MAP.
        EVENTTYPE_MAP.put(MSG_RECOGNITION, "10");
        EVENTTYPE_MAP.put(MSG_CHECK, "11");
        EVENTTYPE_MAP.put(MSG_PLACEMAP, "12");
        EVENTTYPE_MAP.put(MSG_BLACK_LIST_DOWNLOAD, "13");
        // These four keys are also in URL_MAP, three under /m4/fpzs and one under /m6.
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_GET_LINK_KEY, "14");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_GET_USER_KEY, "15");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_QR_CODE, "16");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_QUERY_INVOICE, "17");
        // From here to MSG_CREATE_INVOICE_PDF the keys have event types only, so getUrl returns
        // null for each of them.
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_BLOCK_CHAIN_CHECK, "18");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_YUNPIAO_VALIDATE_CODE, "19");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_YUNPIAO_AUTHORIZATION, "20");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_YUNPIAO_QUERY_INVOICE, "21");
        EVENTTYPE_MAP.put(AwsFpyConstant.SEND_VERIFY_CODE, "22");
        EVENTTYPE_MAP.put(AwsFpyConstant.BIND_MAIL, "23");
        EVENTTYPE_MAP.put(AwsFpyConstant.MYMAIL_LIST, "24");
        EVENTTYPE_MAP.put(AwsFpyConstant.UNBAND_MAIL, "25");
        EVENTTYPE_MAP.put(AwsFpyConstant.MAIL_TASK, "26");
        EVENTTYPE_MAP.put(AwsFpyConstant.MAIL_RETRYTASK, "27");
        EVENTTYPE_MAP.put(AwsFpyConstant.MAIL_DELTASK, "28");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_CREATE_INVOICE_PDF, "29");
        EVENTTYPE_MAP.put(MSG_COLLECT_CONFIRM, "30");
       
        EVENTTYPE_MAP.put(MSG_TASK_LIST, "31");
        EVENTTYPE_MAP.put(MSG_TASK_RETRY, "32");
        EVENTTYPE_MAP.put(MSG_TASK_DEL, "33");
        EVENTTYPE_MAP.put(MSG_QUERY_SERIALNO, "34");
        EVENTTYPE_MAP.put(PURE_RECOGNITION, "35");
    }

    /**
     * 拼接请求的url
     * fpdk_type 参数
     */
    private static final Map<String, String> URL_MAP = new HashMap<String, String>() {
        // The map is an anonymous HashMap subclass filled by an instance initializer; HashMap is
        // Serializable, so the subclass declares a fixed serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            // These ten legacy MSG_FPDK_ keys share the /fpdk-gov/fpdk prefix with no query string
            // and have no event type.
            put(AwsFpyConstant.MSG_FPDK_FIRST_LOGIN,  "/fpdk-gov/fpdk/firstLogin");
            put(AwsFpyConstant.MSG_FPDK_SECOND_LOGIN,  "/fpdk-gov/fpdk/secondLogin");
            put(AwsFpyConstant.MSG_FPDK_DKTJCX,  "/fpdk-gov/fpdk/dkgx/dqtjcx");
            put(AwsFpyConstant.MSG_FPDK_WKTJCX,  "/fpdk-gov/fpdk/dkgx/wqtjcx");
            put(AwsFpyConstant.MSG_FPDK_DKGX,  "/fpdk-gov/fpdk/dkgx/gxInvoices");
            put(AwsFpyConstant.MSG_FPDK_BDKGX,  "/fpdk-gov/fpdk/bdkgx/gxInvoices");
            put(AwsFpyConstant.MSG_FPDK_SCDKTJBB,  "/fpdk-gov/fpdk/dkgx/scdktjbb");
            put(AwsFpyConstant.MSG_FPDK_QXDKTJBB,  "/fpdk-gov/fpdk/dkgx/qxdktjbb");
            put(AwsFpyConstant.MSG_FPDK_QUERYINVOICE,  "/fpdk-gov/fpdk/queryInvoice");
            put(AwsFpyConstant.MSG_FPDK_GXCONFIRM,  "/fpdk-gov/fpdk/dkgx/gxConfirm");
            
            // Keys from here to MSG_BLACK_LIST_DOWNLOAD also hold codes "1" to "13" in
            // EVENTTYPE_MAP, so both getters return a value for them.
            put(AwsFpyConstant.MSG_FPDK_CERT_GET_TAX_PERIOD,  "/m3/bill/firmament/img/holytax/period/query");
            put(AwsFpyConstant.MSG_FPDK_CERT_QUERY_INVOICES,  "/m3/bill/firmament/img/holytax/invoices/query");
            put(AwsFpyConstant.MSG_FPDK_CERT_GET_STATISTIC_TABLE,  "/m3/bill/firmament/img/holytax/statistics/query");
            put(AwsFpyConstant.MSG_FPDK_CERT_CREATE_STATISTIC_TABLE,  "/m3/bill/firmament/img/holytax/statistics/create");
            put(AwsFpyConstant.MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE,  "/m3/bill/firmament/img/holytax/statistics/cancel");
            put(AwsFpyConstant.MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE,  "/m3/bill/firmament/img/holytax/statistics/confirm");
            put(AwsFpyConstant.MSG_FPDK_CERT_SELECT_IINVOICES,  "/m3/bill/firmament/img/holytax/invoices/gx");
            put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY,  "/m3/bill/firmament/img/holytax/download/invoices/apply");
            put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY,  "/m3/bill/firmament/img/holytax/download/invoices/query");
            put(AwsFpyConstant.MSG_RECOGNITION,  "/m3/bill/firmament/img/invoice/recognition/check");
            put(AwsFpyConstant.MSG_CHECK,  "/m3/bill/firmament/img/invoice/check");
            put(AwsFpyConstant.MSG_PLACEMAP,  "/m3/bill/firmament/img/invoice/place/query");
            put(AwsFpyConstant.MSG_BLACK_LIST_DOWNLOAD,  "/m3/bill/firmament/img/invoice/blackList/query");
            put(AwsFpyConstant.MSG_GET_LINK_KEY,  "/m4/fpzs/getLinkKey");
            put(AwsFpyConstant.MSG_GET_USER_KEY,  "/m4/fpzs/getUserKey");
            put(AwsFpyConstant.MSG_QR_CODE,  "/m4/fpzs/expense/mini/program/qrcode");

            put(AwsFpyConstant.MSG_QUERY_INVOICE,  "/m6/bill/invoice/query/v2");
            put(AwsFpyConstant.MSG_POLLING,  "/polling/fpzs/invoice/data/v2");
            put(AwsFpyConstant.MSG_RECEIPT,  "/polling/fpzs/portal/receipt");
            put(AwsFpyConstant.MSG_STATUS_UPDATE,  "/m4/bill/fpzs/expense/status/update");
            put(AwsFpyConstant.MSG_GET_INVOICE_BY_EXPENSE,  "/m4/bill/expense/message/query/expenseId/thirdparty");

            //扣税凭证
            put(AwsFpyConstant.MSG_NEW_FPDK_LOGIN,  "/fpdk-gov/fpdk/firstLogin?fpdk_type=4");
            // Up to MSG_NEW_FPDK_QUERYINVOICE, each path repeats a legacy path with ?fpdk_type=4
            // appended. For example, MSG_NEW_FPDK_DKTJCX gives
            // "/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4", against "/fpdk-gov/fpdk/dkgx/dqtjcx" for
            // MSG_FPDK_DKTJCX. Because the query string is already present, a caller adding
            // parameters must join them with & rather than ?.
            put(AwsFpyConstant.MSG_NEW_FPDK_DKTJCX,  "/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_WKTJCX,  "/fpdk-gov/fpdk/dkgx/wqtjcx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_DKGX,  "/fpdk-gov/fpdk/dkgx/gxInvoices?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_NOT_FPDK_DKGX,  "/fpdk-gov/fpdk/bdkgx/gxInvoices?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_SCDKTJBB,  "/fpdk-gov/fpdk/dkgx/scdktjbb?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QXDKTJBB,  "/fpdk-gov/fpdk/dkgx/qxdktjbb?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_GXCONFIRM,  "/fpdk-gov/fpdk/dkgx/gxConfirm?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QUERYINVOICE,  "/fpdk-gov/fpdk/queryInvoice?fpdk_type=4");
            // From here to MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE, the new-type paths have no legacy
            // counterpart but keep the ?fpdk_type=4 suffix.
            put(AwsFpyConstant.MSG_NEW_FPDK_GET_TAX_PERIOD,  "/fpdk-gov/fpdk/getSkssq?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY,  "/fpdk-gov/fpdk/queryFullInvoices?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_CUSTOM_DKGX,  "/fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_NOT_FPDK_CUSTOM_DKGX,  "/fpdk-gov/fpdk/customBill/bdkgx?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE,  "/fpdk-gov/fpdk/query/ygxInvoices?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE,  "/fpdk-gov/fpdk/query/ygxCustomBill?fpdk_type=4");
            put(AwsFpyConstant.MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE,  "/fpdk-gov/fpdk/customBill/query?fpdk_type=4");
            put(AwsFpyConstant.MSG_CONTRACT,  "/m3/bill/firmament/img/contract-recognition");

            /** 假票拆分查询 **/
            put(MSG_QUERY_FALSE_CHECK,  "/m6/bill/saler/grade/query/applyId");
            /** 假票拆分提交 **/
            put(MSG_SUBMIT_FALSE_CHECK,  "/m6/bill/saler/grade/submit/invoice");
        }

    };

    /**
     * A fixed path kept outside URL_MAP, so getUrl never returns it; code that needs it must read
     * this field directly.
     */
    public static final String EVENT_TYPE_URL = "/m3/bill/firmament/img/handle";
    /**
     * The URL_MAP initializer reads this field above its declaration. That works because a static
     * final String set from a literal is a compile-time constant whose value is inlined. If it
     * were set from a non-constant expression, the initializer would read null and store the
     * submit path under a null key.
     */
    public static final String MSG_SUBMIT_FALSE_CHECK = "false_submit";
    /**
     * The same ordering rule as for the field above applies here.
     */
    public static final String MSG_QUERY_FALSE_CHECK = "false_query";

}
