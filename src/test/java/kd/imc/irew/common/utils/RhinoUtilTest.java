/*
 * Checks RhinoUtil.analysisExpression against rows of the source_detail_entry entry of a fresh
 * irew_engine object, each row built from a short text spec, and a map of field values keyed
 * entity.field. The expected results set the rules: a row with no condition is not meant to turn a
 * result false, text compares by an optional compare type, a value may name another field, and
 * numbers and dates compare by value.
 */
package kd.imc.irew.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

/** The expression rows of a user-defined engine: each compare, then the && / || chain. */
class RhinoUtilTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty map.
     */
    private final Map<String, Object> data = new HashMap<>();

    /** Rows "field op value [logic [compareType]]"; a value starting with @ names another field, op - leaves the row without one. */
    private boolean eval(String... rows) {
        DynamicObjectCollection entry = BusinessDataServiceHelper.newDynamicObject("irew_engine").getDynamicObjectCollection("source_detail_entry");
        for (String spec : rows) {
            // Limit -1 keeps empty parts; for example "f = 甲 &&" gives four parts, so p[3] is the
            // logic and the compare type defaults to empty.
            String[] p = spec.split(" ", -1);
            DynamicObject row = entry.addNew();
            row.set("invoice_field2", p[0]);
            DynamicObject op = BusinessDataServiceHelper.newDynamicObject("irew_condition");
            // Underscores stand for spaces, so not_like becomes the condition number "not like".
            op.set("number", p[1].replace('_', ' '));
            row.set("conditionbasedata1", "-".equals(p[1]) ? null : op);
            // A leading @ names another field in data; otherwise the text after the operator is a
            // fixed value.
            if (p[2].startsWith("@")) {
                row.set("data_source_field2", p[2].substring(1));
            } else {
                row.set("data_source2", "finalValue");
                row.set("finalvalue", p[2]);
            }
            row.set("logic2", p.length > 3 ? p[3] : "");
            row.set("compare_type2", p.length > 4 ? p[4] : "");
        }
        return RhinoUtil.analysisExpression(data, entry);
    }

    @Test
    void rowsChainWithAndBeforeOr() {
        data.put("rim_invoice.saler_name", "甲");
        assertEquals(true, eval("rim_invoice.saler_name = 甲 &&", "rim_invoice.saler_name = 乙 ||", "rim_invoice.saler_name like 甲"));
        assertEquals(false, eval("rim_invoice.saler_name = 乙 ||", "rim_invoice.saler_name = 甲 &&", "rim_invoice.saler_name = 乙"));
        // Two rows with no logic between them give false, though the first matches.
        assertEquals(false, eval("rim_invoice.saler_name = 甲", "rim_invoice.saler_name = 乙"));
        // between is expected to give false for text.
        assertEquals(false, eval("rim_invoice.saler_name between 甲"));
        // The row with op - has no condition; the result still comes out true.
        assertEquals(true, eval("rim_invoice.saler_name = 乙 ||", "rim_invoice.saler_name - 甲", "rim_invoice.saler_name = 甲"));
        assertEquals(true, eval("rim_invoice.saler_name = 甲", "rim_invoice.saler_name - 乙"));
        // Null data and null rows give false rather than an exception.
        assertEquals(false, RhinoUtil.analysisExpression(null, null));
    }

    @Test
    void textComparesByCompareType() {
        data.put("rim_invoice.saler_name", "ABC");
        data.put("rim_invoice.buyer_name", " ABC ");
        data.put("rim_invoice.drawer", "（样本）公司 *");
        // With no compare type, text compares case-sensitively; type 2 ignores case.
        assertEquals(false, eval("rim_invoice.saler_name = abc"));
        assertEquals(true, eval("rim_invoice.saler_name = abc && 2"));
        // The buyer name's surrounding spaces are expected not to count.
        assertEquals(true, eval("rim_invoice.saler_name = @rim_invoice.buyer_name"));
        // Type 3 lets full-width brackets match half-width ones and discounts the field's trailing
        // " *"; without it the same compare fails.
        assertEquals(true, eval("rim_invoice.drawer = (样本)公司 && 3"));
        assertEquals(false, eval("rim_invoice.drawer = (样本)公司"));
        assertEquals(true, eval("rim_invoice.saler_name not_like X"));
        // in and not in take a comma-separated list.
        assertEquals(true, eval("rim_invoice.saler_name in X,ABC"));
        assertEquals(false, eval("rim_invoice.saler_name not_in X,ABC"));
        assertEquals(true, eval("rim_invoice.saler_name != @rim_invoice.drawer"));
    }

    @Test
    void nullsNumbersAndDates() {
        // Two missing fields compared with each other do not match, but a missing field equals the
        // literal null.
        assertEquals(false, eval("rim_invoice.none = @rim_invoice.other"));
        assertEquals(true, eval("rim_invoice.none = null"));
        data.put("rim_invoice.total_amount", new BigDecimal("100.00"));
        data.put("rim_invoice.num", 7L);
        assertEquals(true, eval("rim_invoice.total_amount > 99.5"));
        // BigDecimal 100.00 equals 100, so numbers compare by value, not scale; the next line
        // shows a Long comparing with a BigDecimal too.
        assertEquals(true, eval("rim_invoice.total_amount = 100"));
        assertEquals(true, eval("rim_invoice.num <= @rim_invoice.total_amount"));
        // A missing field is expected to count as less than 7.
        assertEquals(true, eval("rim_invoice.none < @rim_invoice.num"));
        assertEquals(false, eval("rim_invoice.invoice_date = 2026-03-09"), "an empty date never matches");
        data.put("rim_invoice.invoice_date", DateUtils.stringToDate("2026-03-09 10:30:00"));
        data.put("rim_invoice.createtime", DateUtils.stringToDate("2026-03-10"));
        // A stored time of 10:30 still equals the same day given with no time, so = compares days;
        // yet > that day is true and <= false, so the order operators see the time.
        assertEquals(true, eval("rim_invoice.invoice_date = 2026-03-09"));
        assertEquals(true, eval("rim_invoice.invoice_date = 2026-03-09 && 3"));
        assertEquals(false, eval("rim_invoice.invoice_date = 2026-03-10"));
        assertEquals(true, eval("rim_invoice.invoice_date > 2026-03-09"));
        assertEquals(false, eval("rim_invoice.invoice_date <= 2026-03-09"));
        // A date field can compare with another date field through @.
        assertEquals(true, eval("rim_invoice.invoice_date < @rim_invoice.createtime"));
    }
}
