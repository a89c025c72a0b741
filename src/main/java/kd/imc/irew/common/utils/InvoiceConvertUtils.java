/*
 * Classifies an invoice from its code and number and answers yes/no questions about invoice-type
 * codes. These cover which types count as company-sealed, which are electronic originals, whether
 * a buyer looks like a private person (from tax number and name patterns), and whether an expense
 * status means used. Blockchain detection is shared: checkInvoiceType and checkOriginalState both
 * defer to isBlockChainType. isCompanySealInvoice reads a config value on each call; the other
 * methods use only their arguments and the fixed patterns.
 */
package kd.imc.irew.common.utils;

import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.irew.common.constant.InputInvoiceTypeEnum;
import kd.imc.irew.common.constant.IrewConstant;

public class InvoiceConvertUtils {

    /**
     * ANY_POSITION matches a name containing one of its words anywhere; END_WITH needs one of its
     * words at the very end.
     */
    private static final Pattern ANY_POSITION = Pattern.compile(".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*");
    private static final Pattern END_WITH = Pattern.compile(".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$");
    /**
     * Single-character endings; isPersonInvoice applies this only to names longer than five
     * characters.
     */
    private static final Pattern END_WITH_LESS_5 = Pattern.compile(".*(厂|店|部|局|会|所|院|行|站|社)$");
    /**
     * Eleven digits: 1, then a two-digit prefix from the listed set, then eight digits.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1([358][0-9]|4[579]|66|7[0135678]|9[89])[0-9]{8}$");
    /**
     * Two whole-string forms: 18 characters (six digits not starting with 0, year starting 18, 19
     * or 2x, month 01-12, day, three digits, final digit or X) or 15 characters with a two-digit
     * year.
     */
    private static final Pattern IDENTITY_NO_PATTERN = Pattern.compile("(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|" +
            "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{2}[0-9Xx]$)");

    /**
     * Returns type codes as strings, with "3" for anything unmatched: an empty code or number, a
     * code length other than 10 or 12, or a 12-character code that hits no branch.
     */
    public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
        if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)) {
            if (invoiceCode.length() == 12) {
                String lastTwoStr = invoiceCode.substring(invoiceCode.length() - 2);
                String firstStr = invoiceCode.substring(0, 1);
                String sixthStr = invoiceCode.substring(5, 6);
                String eighthStr = invoiceCode.substring(7, 8);

                // 区块链发票
                if (isBlockChainType(invoiceCode, invoiceNo)) {
                    return "1";
                }

                // Branches are tried top to bottom: "012345678911" starts with 0 and ends in 11,
                // giving "1"; a code starting 0 and ending 13 whose sixth character is 1 or 2 and
                // eighth is 2 returns "12" before the "2" branch is reached.
                if (firstStr.equals("0") && lastTwoStr.equals("12")) {
                    return "15";
                } else if (firstStr.equals("0") && lastTwoStr.equals("11")) {
                    return "1";
                } else if (firstStr.equals("0") && lastTwoStr.equals("06")) {
                    return "5";
                } else if (firstStr.equals("0") && lastTwoStr.equals("07")) {
                    return "5";
                } else if (firstStr.equals("0") && lastTwoStr.equals("17")) {
                    return "13";
                } else if ((sixthStr.equals("1") || sixthStr.equals("2")) && eighthStr.equals("2")) {
                    return "12";
                } else if (firstStr.equals("0") && lastTwoStr.equals("13")) {
                    return "2";
                }
            } else if (invoiceCode.length() == 10) {

                // For example "1234567130" ends in "130" and gives "4".
                String endStr = invoiceCode.substring(invoiceCode.length() - 3);
                if (endStr.equals("130") || endStr.equals("140") || endStr.equals("160") || endStr.equals("170")) {
                    return "4";
                }
                return "3";
            }
        }
        return "3";
    }

    /**
     * 判断是否是企业章票种
     *
     * @param invoiceType
     * @return
     */
    public static boolean isCompanySealInvoice(Long invoiceType) {
        // Read on every call; "1" limits the set to four types, while any other value or null also
        // accepts quota and general paper invoices.
        String sealType = RimConfigUtils.getConfig("rim_verify", "sealvatonly");
        if ("1".equals(sealType)) {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType);
        } else {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType);
        }

    }

    /**
     * 区块链发票
     * @param invoiceCode
     * @param invoiceNo
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo){
        if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)){
            // For example code "144031239012" (starts 14403, ninth character 9) with an
            // eight-character number is blockchain.
            if (invoiceCode.length() == 12 && invoiceNo.length() == 8 && "14403".equals(invoiceCode.substring(0, 5)) && "9".equals(invoiceCode.substring(8, 9))) {
                return true;
            }
        }
        return false;
    }
    /**
     * 是否原件形态
     *
     * @param invoiceType
     * @return
     */
    public static boolean checkOriginalState(Long invoiceType, String invoiceCode, String invoiceNo) {
        // && binds tighter than ||, so the blockchain exclusion applies only to ordinary
        // electronic invoices; special and toll electronic types return true regardless.
        return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) && !isBlockChainType(invoiceCode, invoiceNo)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType);
    }

    /**
     * 是否疑似个人发票
     *
     * @param buyerTaxNo
     * @param buyerName
     * @param invoiceType
     * @return true代表是个人发票，false代表是公司发票
     */
    public static boolean isPersonInvoice(String buyerTaxNo, String buyerName, Long invoiceType) {
        // Types outside the needCheck set, and used-car invoices, are never treated as personal.
        if (!InputInvoiceTypeEnum.needCheck(invoiceType) || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            return false;
        }
        // 购方税号、手机号、身份证
        if (StringUtils.isNotBlank(buyerTaxNo)
                && !IDENTITY_NO_PATTERN.matcher(buyerTaxNo).matches() && !PHONE_PATTERN.matcher(buyerTaxNo).matches()) {
            return false;
        }

        // 购方名称
        if (StringUtils.isNotBlank(buyerName) &&
                (ANY_POSITION.matcher(buyerName).matches() || END_WITH.matcher(buyerName).matches() || (buyerName.length() > 5 && END_WITH_LESS_5.matcher(buyerName).matches()))) {
            return false;
        }

        // Reached when both fields are blank, or the number looks like an ID or phone and the name
        // matches no pattern.
        return true;
    }

    /**
     * 发票使用状态 是否已使用
     *
     * @return
     */
    public static Boolean isUsed(Object status) {
        if (status == null) {
            return Boolean.FALSE;
        }
        // Any object is accepted; its toString is compared with the four EXPENS_STATUS constants,
        // so a number or a string status both work.
        String statusStr = status.toString();
        return IrewConstant.EXPENS_STATUS_30.equals(statusStr) || IrewConstant.EXPENS_STATUS_60.equals(statusStr)
                || IrewConstant.EXPENS_STATUS_65.equals(statusStr) || IrewConstant.EXPENS_STATUS_70.equals(statusStr);
    }
}
