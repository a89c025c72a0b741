/*
 * Checks the SQL that QueryService builds from a QueryParam of entity ids, "entity.field" keys and
 * QueryFilter conditions, run against two seeded rim_inv_ordinary rows. The builders fix the left
 * entity to E, so a test varies only the field, operator and value. serials() collects matched
 * serial numbers into a TreeSet, so row order does not matter. The tests cover entry rows,
 * base-data names, comparisons by field type, and the error codes and exceptions for incomplete or
 * unknown input.
 */
package kd.imc.irew.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.exception.KDException;
import kd.imc.irew.common.TestDb;
import kd.imc.irew.common.query.model.QueryFilter;
import kd.imc.irew.common.query.model.QueryParam;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL that QueryService builds from entities, fields and conditions, and what it refuses. */
class QueryServiceTest {
    private static final String E = "rim_inv_ordinary";

    @BeforeAll
    static void data() throws Exception {
        // Q1 has a date with a time, two item rows and no drawer. Q2 has a date only and a drawer.
        TestDb.reset();
        TestDb.load("{'bos_org':[{'id':1,'name':'集团'}],'rim_inv_ordinary':["
                + "{'serial_no':'Q1','org':1,'invoice_date':'2026-03-09 10:00:00','saler_name':'甲公司','total_amount':'10',"
                + "'items':[{'goods_name':'纸'},{'goods_name':'笔'}]},"
                + "{'serial_no':'Q2','org':1,'invoice_date':'2026-03-10','saler_name':'乙','total_amount':'20','drawer':'王'}]}");
    }

    private static QueryFilter filter(String field, String cp, String value) {
        QueryFilter f = new QueryFilter();
        f.setLeftEntity(E);
        f.setLeftField(field);
        f.setCp(cp);
        f.setRightValue(value);
        return f;
    }

    private static QueryParam param(List<String> fields, QueryFilter... filters) {
        QueryParam p = new QueryParam();
        // A mutable list, so a test can replace it through setEntityIds.
        p.setEntityIds(new ArrayList<>(List.of(E)));
        p.setFieldKeys(fields);
        p.setQueryFilters(Arrays.asList(filters));
        return p;
    }

    private static Set<Object> serials(QueryFilter f) {
        Set<Object> set = new TreeSet<>();
        new QueryService().query(param(List.of(E + ".serial_no"), f), false).forEach(r -> set.add(r.get(E + ".serial_no")));
        return set;
    }

    @Test
    void selectsEntryRowsAndFillsBaseDataNames() {
        // The entry field gives one row per item, so Q1 comes back twice. org gives the id as a
        // Long and org.name gives the base-data name.
        List<Map<String, Object>> rows = new QueryService().query(param(List.of(E + ".serial_no", E + ".items.goods_name", E + ".org",
                E + ".org.name"), filter("serial_no", "=", "Q1")), false);
        Set<Object> goods = new TreeSet<>();
        rows.forEach(r -> goods.add(r.get(E + ".items.goods_name")));
        assertEquals(Set.of("笔", "纸"), goods);
        assertEquals("集团", rows.get(0).get(E + ".org.name"));
        assertEquals(1L, rows.get(0).get(E + ".org"));
    }

    @Test
    void conditionsByFieldType() {
        // Q1's stored time is 10:00, yet equality on the date alone matches it, so dates are
        // compared by day.
        assertEquals(Set.of("Q1"), serials(filter("invoice_date", "=", "2026-03-09")));
        assertEquals(Set.of("Q1"), serials(filter("saler_name", "like", "甲")));
        assertEquals(Set.of("Q2"), serials(filter("saler_name", "not like", "甲")));
        // The in value is split on commas. Only 20 matches.
        assertEquals(Set.of("Q2"), serials(filter("total_amount", "in", "20,30")));
        // A quote inside an in value still leaves the query valid and matches Q2.
        assertEquals(Set.of("Q2"), serials(filter("serial_no", "in", "x'y,Q2")));
        // is null takes no value. Q1 has no drawer.
        assertEquals(Set.of("Q1"), serials(filter("drawer", "is null", null)));
        assertEquals(Set.of("Q2"), serials(filter("invoice_date", ">=", "2026-03-10")));
        // With true as the second argument, the same Q1 filter returns no rows.
        assertTrue(new QueryService().query(param(List.of(E + ".serial_no"), filter("serial_no", "=", "Q1")), true).isEmpty());
    }

    @Test
    void refusesMissingPartsAndUnknownOperators() {
        QueryParam noEntity = param(List.of(E + ".serial_no"), filter("serial_no", "=", "Q1"));
        noEntity.setEntityIds(new ArrayList<>());
        // No entity gives 5000, no field keys give 5001 and no filters give 5002.
        assertEquals("5000", assertThrows(KDException.class, () -> new QueryService().query(noEntity, false)).getErrorCode().getCode());
        assertEquals("5001", assertThrows(KDException.class, () -> new QueryService().query(param(List.of(),
                filter("serial_no", "=", "Q1")), false)).getErrorCode().getCode());
        assertEquals("5002", assertThrows(KDException.class, () -> new QueryService().query(param(List.of(E + ".serial_no")), false))
                .getErrorCode().getCode());
        // An operator outside the known set throws before any SQL runs.
        assertThrows(IllegalArgumentException.class, () -> serials(filter("serial_no", "= 1 or 1=1 --", "Q1")));
    }
}
