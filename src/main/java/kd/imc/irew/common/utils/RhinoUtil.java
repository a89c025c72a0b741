/*
 * Evaluates an invoice warning rule against one record. analysisExpression walks the rule rows and
 * reads the compared field from the record map. The second operand is either another record field
 * or a literal typed on the row. compareVal turns each row into true or false. analysisExpression
 * then joins these results with each row's logic operator into a JavaScript boolean expression,
 * and Rhino evaluates it to give the rule's outcome. compareVal handles nulls, picks text, number
 * or date handling and leaves ordering to compareExpressVal. Text can first be cleaned by
 * trimSpecialSymbols.
 */
package kd.imc.irew.common.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.irew.common.query.MetadataUtil;
import kd.imc.irew.common.query.QueryService;
import kd.imc.irew.common.query.model.EntityField;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * @Description 该工具类动作表达式结果解析
 */
public class RhinoUtil {

    private static Log logger = LogFactory.getLog(RhinoUtil.class);

    /**
     * 解析表达式结果
     *
     * @param dataInfo 单据信息
     */
    public static boolean analysisExpression(Map<String, Object> dataInfo, DynamicObjectCollection expressionCollect) {
        // A missing record or missing rule rows make the whole rule false before any logging or
        // script work.
        if(dataInfo==null|| expressionCollect==null){
            return false;
        }
        logger.info("进入发票预警规则表达式解析：{}",dataInfo);
        //表达式结果比较拼接
        StringBuilder compareFinalResult = new StringBuilder();
        // Compared with size - 1 to tell whether the current row is the last one. Both count only
        // rows with a condition operator, since the others are skipped. The last row gets no
        // trailing operator.
        int index = 0;
        long size = expressionCollect.stream().filter(v -> v.getDynamicObject("conditionbasedata1") != null).count();
        for (DynamicObject valueObject : expressionCollect) {
            //要比较的字段
            String invoiceField = valueObject.getString("invoice_field2");
            // 获取平台比较类型
            String compare_type2 = valueObject.getString("compare_type2");
            // A blank compare type falls back to "1", which compareExpressVal treats as a trimmed,
            // case-sensitive text match; "2" ignores case and "3" strips surrounding symbols
            // first.
            if (StringUtils.isBlank(compare_type2)) {
                compare_type2 = "1";
            }
            // Field codes are keys into dataInfo; an absent key yields null, which compareVal then
            // handles by the type of the other side.
            Object expressFirstVal = dataInfo.get(invoiceField);
            //条件运算符
            DynamicObject condition = valueObject.getDynamicObject("conditionbasedata1");
            if (condition == null) {
                continue;
            }
            //数据源
            String data_source_field = valueObject.getString("data_source_field2");
            Object expressSecondVal = dataInfo.get(data_source_field);
            //是否有最终值比较
            String dataSource = valueObject.getString("data_source2");
            //是否是最终值比较
            boolean isFinalCompare = false;
            // When data_source2 is "finalValue", the second operand is the literal typed on the
            // row, and compareVal may apply Date handling based on invoiceField's metadata.
            if ("finalValue".equals(dataSource)) {
                expressSecondVal = valueObject.getString("finalvalue");
                isFinalCompare = true;
            }
            boolean result = compareVal(expressFirstVal, condition.getString("number"), expressSecondVal, isFinalCompare, invoiceField, compare_type2);
            logger.info("发票预警规则表达式比较值与条件，值1：{}，条件：{}，值2：{}，发票预警规则表达式单条结果：{}", String.valueOf(expressFirstVal), condition.getString("number"), String.valueOf(expressSecondVal), result);
            // Appends the literal text true or false, so the built string is valid JavaScript such
            // as true&&false||true.
            compareFinalResult.append(result);
            String logic = valueObject.getString("logic2");
            // logic2 is inserted as raw text with no parentheses, so JavaScript precedence
            // applies: rows true (logic ||), false (blank logic, so &&), true build
            // "true||false&&true", which evaluates as true||(false&&true) = true. index only
            // advances when an operator is appended.
            if (StringUtils.isEmpty(logic) && index != size - 1) {
                logic = "&&";
            } else if (index == size - 1) {
                continue;
            }
            //拼接运算符
            compareFinalResult.append(logic);
            index++;
        }
        // enter must be matched by the exit in finally; it sits outside try, so exit runs only
        // after a successful enter.
        Context context = Context.enter();
        //表达式最终比较结果
        String compareResult = compareFinalResult.toString();
        try {
            Scriptable scope = context.initStandardObjects();
            //表达式执行结果
            Object result = context.evaluateString(scope, compareResult, null, 1, null);
            logger.info("发票预警规则表达式最终结果：{}", result);
            // parseBoolean gives true only for the text "true" in any case, so any other script
            // result, including that of an empty expression when no row has an operator, comes out
            // false.
            return Boolean.parseBoolean(result.toString());
        } catch (Exception e) {
            // Any script error, such as an unusable logic2 value, makes the rule false instead of
            // propagating.
            return false;
        } finally {
            //退出上下文
            Context.exit();
        }
    }

    /**
     * 比较值
     * @param expressFirstVal 值1
     * @param expressSecondVal 值2
     */
    private static boolean compareVal(Object expressFirstVal, String condition, Object expressSecondVal, boolean isFinalCompare,String invoiceField,String compareType) {
        //处理表达式值均为空
        if (expressFirstVal == null&&expressSecondVal==null) {
            // Two nulls never satisfy any operator, not even "=".
            logger.info("compareVal null..");
            return false;
        }
        // With text on either side, a null becomes "" and the literal "null" becomes a single
        // space, which the trimmed compare used by types other than 2 treats as equal to an empty
        // value.
        if (expressFirstVal instanceof String||expressSecondVal instanceof String) {
            //有字符串类型时按字符串处理
            if(expressFirstVal==null){
                expressFirstVal = "";
            }
            if(expressSecondVal==null){
                expressSecondVal = "";
            }
            if("null".equals(expressFirstVal)){
                expressFirstVal = " ";
            }
            if("null".equals(expressSecondVal)){
                expressSecondVal = " ";
            }
            //比较类型为3时去掉前后特殊符号
            if ("3".equals(compareType) && !(expressFirstVal instanceof Date)) {
                // Skipped when the first value is a Date so the Date branch below still receives a
                // Date.
                expressFirstVal = trimSpecialSymbols(expressFirstVal);
                expressSecondVal = trimSpecialSymbols(expressSecondVal);
            }
        } else if (isNumberType(expressFirstVal) || isNumberType(expressSecondVal)) {
            //有数字类型，都转数字比较
            if(expressFirstVal==null){
                // With a number on either side and no text, a missing side counts as zero; e.g.
                // null against 5 with "<" compares 0 to 5 and is true.
                expressFirstVal = BigDecimal.ZERO;
            }
            if(expressSecondVal==null){
                expressSecondVal = BigDecimal.ZERO;
            }

        } else if(expressFirstVal==null&&expressSecondVal!=null||expressFirstVal!=null&&expressSecondVal==null) {
            //为null时
            logger.info("compareVal null2..");
            // Reached only when neither side is text or a number and exactly one side is null,
            // e.g. a Date field with no value, which then fails every operator.
            return false;
        }
        // The Date path runs only for final-value rows; invoiceField must be in entity.field form,
        // the first part naming the entity and the second the field.
        if (isFinalCompare&&StringUtils.isNotEmpty(invoiceField)) {
            //最终值比较
            String columnType = "";
            String entityCode = invoiceField.split("\\.")[0];
            String fieldCode = invoiceField.split("\\.")[1];
            // When no metadata is found, columnType stays empty and the generic comparisons below
            // are used.
            EntityField field = MetadataUtil.getEntityField(entityCode, fieldCode);
            if(field!=null){
                String fieldType = field.getFieldType();
                columnType =  QueryService.getColumnType(fieldType);
            }
            // For Date fields the stored value is compared against the typed text. An empty
            // value, which the text branch above made "", never matches, like a single null side.
            if ("Date".equals(columnType)) {
                if (!(expressFirstVal instanceof Date)) {
                    return false;
                }
                // "=" is true when the value equals the start bound or lies strictly between the
                // start and end bounds that createDateParam builds from the text; the end bound
                // itself is excluded.
                if ("=".equals(condition)) {
                    Date startDate = QueryService.createDateParam(expressSecondVal.toString(), "start");
                    Date endDate = QueryService.createDateParam(expressSecondVal.toString(), "end");
                    boolean after = ((Date) expressFirstVal).after(startDate);
                    boolean before = ((Date) expressFirstVal).before(endDate);
                    boolean regionStart = ((Date) expressFirstVal).getTime() == startDate.getTime();
                    return regionStart || after && before;
                } else if (">".equals(condition)) {
                    // Ordering operators parse the literal with DateUtils.stringToDate and compare
                    // exact instants; operators such as like or in fall through to the generic
                    // checks below with the Date value.
                    return ((Date) expressFirstVal).after(DateUtils.stringToDate(expressSecondVal.toString()));
                } else if (">=".equals(condition)) {
                    boolean large = ((Date) expressFirstVal).after(DateUtils.stringToDate(expressSecondVal.toString()));
                    boolean equals = ((Date) expressFirstVal).getTime() == DateUtils.stringToDate(expressSecondVal.toString()).getTime();
                    return large || equals;
                } else if ("<".equals(condition)) {
                    return ((Date) expressFirstVal).before(DateUtils.stringToDate(expressSecondVal.toString()));
                } else if ("<=".equals(condition)) {
                    boolean less = ((Date) expressFirstVal).before(DateUtils.stringToDate(expressSecondVal.toString()));
                    boolean equals = ((Date) expressFirstVal).getTime() == DateUtils.stringToDate(expressSecondVal.toString()).getTime();
                    return less || equals;
                }
            }
        }
        // For values that are neither numbers nor Dates, compareExpressVal returns only 0 or 1, so
        // on text ">" holds for any two unequal strings, ">=" always holds, "<" never holds and
        // "<=" holds only for equal text.
        if ("=".equals(condition) || "!=".equals(condition)) {
            int i = compareExpressVal(expressFirstVal, expressSecondVal, compareType);
            return "=".equals(condition) ? i == 0 : i != 0;
        } else if (">".equals(condition) || ">=".equals(condition)) {
            int i = compareExpressVal(expressFirstVal, expressSecondVal, compareType);
            return ">".equals(condition) ? i > 0 : i >= 0;
        } else if ("<".equals(condition) || "<=".equals(condition)) {
            int i = compareExpressVal(expressFirstVal, expressSecondVal, compareType);
            return "<".equals(condition) ? i < 0 : i <= 0;
        } else if ("like".equals(condition) || "not like".equals(condition)) {
            // like is a case-sensitive substring test on the toString values with no trimming
            // here; e.g. "ABC Ltd" like "ABC" is true.
            boolean contains = expressFirstVal.toString().contains(expressSecondVal.toString());
            return "like".equals(condition) == contains;
        } else if ("in".equals(condition) || "not in".equals(condition)) {
            //值1是否在值2中
            String[] secondVals = expressSecondVal.toString().split(",");
            // The list is split on commas without trimming: with "A,B" the first value "B" is in
            // it, but with "A, B" the entry is " B" and "B" is not.
            List<String> secondLists = Arrays.asList(secondVals);
            boolean is_in = secondLists.contains(expressFirstVal.toString());
            return "in".equals(condition) == is_in;
        } else {
            // Unknown operator codes make the row false.
            return false;
        }
    }


    /**
     * 比较
     * @param val1
     * @param val2
     */
    private static int compareExpressVal(Object val1,Object val2,String compareType) {
        int i;
        // The numeric path is chosen by val1 alone, and val2 is also passed through
        // BigDecimalUtil.transDecimal.
        if (isNumberType(val1)) {
            i = BigDecimalUtil.transDecimal(val1).compareTo(BigDecimalUtil.transDecimal(val2));
        } else if (val1 instanceof Date && val2 instanceof Date) {
            i = ((Date) val1).compareTo((Date) val2);
        } else {
            // The text result is 0 for equal and 1 otherwise, never negative, so callers only
            // learn whether the values are equal.
            boolean equals = false;
            //比较类型为2时忽略大小写
            if ("2".equals(compareType)) {
                equals = val1.toString().equalsIgnoreCase(val2.toString());
            }else {
                // Type 2 ignores case but does not trim; every other type trims both sides and is
                // case-sensitive, e.g. " abc " equals "abc" under type 1 but not under type 2.
                equals = val1.toString().trim().equals(val2.toString().trim());
            }
            i = equals ? 0 : 1;
        }
        return i;
    }


    /**
     * 判断是否是数字类型
     * @param value
     */
    private static Boolean isNumberType(Object value) {
        // Only these five boxed types count as numbers; Short, Byte or BigInteger values go to the
        // text comparison instead.
        return value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float || value instanceof BigDecimal;
    }





    /**
     * 去掉字符前后的特殊符号
     * @param companyName
     */
    private static String trimSpecialSymbols(Object companyName) {
        if (companyName != null) {
            String str = companyName.toString();
            // Full-width parentheses are mapped to ASCII ones first, so both forms of a company
            // name compare alike.
            if (str.indexOf('（') >= 0) {
                str = str.replace('（', '(');
            }
            if (str.indexOf('）') >= 0) {
                str = str.replace('）', ')');
            }
            // The character class holds a full-width space, other space characters, '*', '|' and
            // \s; runs of these are stripped from both ends only, e.g. "（ABC）* " becomes "(ABC)"
            // while inner spaces stay.
            str = str.replaceAll("^[　*| *| *|\\s*]*", "").replaceAll("[　*| *| *|\\s*]*$", "");
            return str;
        } else {
            return null;
        }
    }

}
