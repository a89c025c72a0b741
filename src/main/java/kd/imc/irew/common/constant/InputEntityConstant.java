/*
 * Holds the entity names for input invoices: rim_invoice as the main record, one rim_inv_ name per
 * invoice kind, and rim_expense_relation. InputInvoiceTypeEnum.getEntity returns the same strings
 * as literals rather than through these fields, so renaming one here means changing the matching
 * literal there too.
 */
package kd.imc.irew.common.constant;

/**
 * Interface fields are implicitly public static final; INVOICE_EXPENSE_RELATION is the only name
 * here that getEntity never returns.
 */
public interface InputEntityConstant {

    /**
     * 主表 进项发票主信息
     */
    String INVOICE_MAIN = "rim_invoice";
    /**
     * 普通发票
     */
    String INVOICE_ORDINARY = "rim_inv_ordinary";
    /**
     * 专用发票
     */
    String INVOICE_SPECIAL = "rim_inv_special";
    /**
     * 飞机行程单
     */
    String INVOICE_AIR = "rim_inv_air";
    /**
     * 通行费
     */
    String INVOICE_TOLL = "rim_inv_toll";
    /**
     * 机动车
     */
    String INVOICE_MOTOR = "rim_inv_motor";
    /**
     * 二手车
     */
    String INVOICE_USEDCAR = "rim_inv_usedcar";
    /**
     * 通用机打发票
     */
    String INVOICE_GENERAL = "rim_inv_general";
    /**
     * 火车/高铁
     */
    String INVOICE_TRAIN = "rim_inv_train";
    /**
     * 公路汽车票/水路运输
     */
    String INVOICE_TRANSPORT = "rim_inv_transport";
    /**
     * 出租车
     */
    String INVOICE_TAXI = "rim_inv_taxi";
    /**
     * 定额发票
     */
    String INVOICE_QUOTA = "rim_inv_quota";
    /**
     * 其他发票
     */
    String INVOICE_OTHER = "rim_inv_other";
    /**
     * 完税证明
     */
    String INVOICE_TAX_PROOF = "rim_inv_tax_proof";

    /**
     * 海关进口增值税专用缴款书
     */
    String INVOICE_CUSTOM = "rim_inv_custom";

    /**
     * 火车票退票凭证
     */
    String TRAIN_REFUND = "rim_inv_train_refund";

    /**
     * 财政电子票据
     */
    String FINANCIAL_INVOICE = "rim_inv_financial";

    /**
     * 全电发票
     */
    String INVOICE_ELECTRIC = "rim_inv_electric";

    /**
     * 票夹票据关联
     */
    String INVOICE_EXPENSE_RELATION ="rim_expense_relation";

}
