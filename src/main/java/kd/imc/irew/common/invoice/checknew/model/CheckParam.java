/*
 * Holds the fields of one invoice verification request and normalises them while it is built. The
 * invoice code is blanked for electronic types, 20-character numbers or a missing code. The date
 * becomes an eight-character yyyyMMdd string. The amount goes into totalAmount for 20-character
 * numbers and into invoiceMoney otherwise. The two constructors take the date as a string or as a
 * Date and apply the same rules, while the setters later store values unchanged.
 */
package kd.imc.irew.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.irew.common.constant.InputInvoiceTypeEnum;

/**
 * 验证对象
 */
public class CheckParam {
    private String invoiceCode;
    private String invoiceNo;
    private Long invoiceType;
    private String invoiceDate;
    private BigDecimal invoiceMoney;
    private BigDecimal totalAmount;
    private String checkCode;
    private Map<String,Object> extMap;
    /**
     * Defaults to 0; neither constructor sets it, so only setCacheDate changes it.
     */
    private int cacheDate = 0;

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal invoiceMoney, String checkCode, Map<String, Object> extMap) {
        // Blanking happens before assignment, so a code passed as null or as the text "null" is
        // stored as "" and never as null.
        if(isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)){
            invoiceCode = "";
        }
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        // A value shaped like yyyy-MM-dd HH:mm:ss loses its hyphens and is cut to its first eight
        // characters, leaving yyyyMMdd. A value without hyphens is kept exactly as given,
        // including null.
        if (StringUtils.isNotEmpty(invoiceDate)&&invoiceDate.contains("-")) {
            invoiceDate=invoiceDate.replaceAll("-","").substring(0,8);
        }
        this.invoiceDate = invoiceDate;
        // Only one of totalAmount and invoiceMoney is filled and the other stays null. A
        // 20-character number routes the amount to totalAmount, the same test that blanks the
        // invoice code.
        if(StringUtils.isNotEmpty(invoiceNo)&&invoiceNo.length()==20){
            this.totalAmount =invoiceMoney;
        }else{
            this.invoiceMoney = invoiceMoney;
        }
        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    private boolean isPutEmptyInvoiceCode(String invoiceCode, String invoiceNo, Long invoiceType) {
        // True when the code is null or the literal text "null", when the number has exactly 20
        // characters, or when the type equals the code of either electronic enum constant. An
        // empty but non-null code does not trigger it by itself.
        if(invoiceCode==null||"null".equals(invoiceCode) ||
                (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length()==20) ||
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)){
            return true;
        }
        return false;
    }

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal invoiceMoney, String checkCode, Map<String, Object> extMap) {
        if(isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)){
            invoiceCode = "";
        }
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        // Starts as "" so that a null Date gives an empty date string, whereas the string
        // constructor keeps a null date as null.
        this.invoiceDate = "";
        if(invoiceDate!=null){
            // 查验时间只精确到日期
            SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");
            String invoiceDateStr=formatter.format(invoiceDate);
            if(invoiceDateStr.contains("-")){
                invoiceDateStr=invoiceDateStr.replaceAll("-","").substring(0,8);
            }
            this.invoiceDate = invoiceDateStr;
        }
        if(StringUtils.isNotEmpty(invoiceNo)&&invoiceNo.length()==20){
            this.totalAmount =invoiceMoney;
        }else{
            this.invoiceMoney = invoiceMoney;
        }

        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(BigDecimal invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Renders a JSON-like string without escaping quotes in the values. Null fields appear as the
     * text null, and extMap and cacheDate are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"invoiceCode\":\"")
                .append(invoiceCode).append('"');
        sb.append(",\"invoiceNo\":\"")
                .append(invoiceNo).append('"');
        sb.append(",\"invoiceType\":")
                .append(invoiceType);
        sb.append(",\"invoiceDate\":\"")
                .append(invoiceDate).append('"');
        sb.append(",\"invoiceMoney\":")
                .append(invoiceMoney);
        sb.append(",\"totalAmount\":")
                .append(totalAmount);
        sb.append(",\"checkCode\":\"")
                .append(checkCode).append('"');
        sb.append('}');
        return sb.toString();
    }

    public int getCacheDate() {
        return cacheDate;
    }

    public void setCacheDate(int cacheDate) {
        this.cacheDate = cacheDate;
    }
}
