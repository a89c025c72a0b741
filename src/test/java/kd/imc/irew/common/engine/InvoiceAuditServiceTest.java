/*
 * Tests InvoiceAuditService against the shared test database, which is truncated and refilled from
 * the sample JSON before each test. Scheme runs are checked through the rows they leave in
 * t_irew_audit_result and through faudit_result in t_rim_invoice. The results helper turns those
 * rows into engine:serial text, with * added for handle status 1. Other tests call the engine
 * query, the handled-result lookup and delete, and the date-range calculation directly.
 */
package kd.imc.irew.common.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.irew.common.TestDb;
import kd.imc.irew.common.utils.DBUtils;
import kd.imc.irew.common.utils.DateUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Preset and custom scheme runs and the engine query test on the launcher's sample data (stubs/data/sample.json). */
class InvoiceAuditServiceTest {
    private final InvoiceAuditService service = InvoiceAuditService.getInstance("4");

    @BeforeEach
    void data() throws Exception {
        // Truncating first means rows written by an earlier test cannot leak into this test's
        // counts.
        TestDb.reset();
        TestDb.load(new String(Files.readAllBytes(Paths.get("stubs/data/sample.json")), "UTF-8"));
        RequestContext.set(new RequestContext("t-audit", 1));
    }

    /**
     * Loads the scheme fresh from the database, so edits saved through SaveServiceHelper are seen.
     */
    private static DynamicObject scheme(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "irew_scheme");
    }

    /** engine:serial of every audit result of the scheme, handled ones marked with *. */
    private static Set<String> results(long schemeId) {
        // The TreeSet makes the comparison independent of order and collapses duplicate rows for
        // one engine and invoice into a single entry.
        Set<String> set = new TreeSet<>();
        DBUtils.query("select fcustomize_engine_id e, fserial_no s, fhandle_status h from t_irew_audit_result where fwarning_scheme_id = "
                + schemeId).forEach(r -> set.add(r.get("e") + ":" + r.get("s") + ("1".equals(r.get("h")) ? "*" : "")));
        return set;
    }

    private static String auditResult(String serial) {
        return (String) DBUtils.query("select faudit_result r from t_rim_invoice where fserial_no = '" + serial + "'").get(0).get("r");
    }

    @Test
    void presetSchemeFlagsEachRuleKeepsHandledAndLogsEveryEngine() {
        // S004 starts with audit result 1; after the runs it has no result row and its flag is
        // expected to read 0.
        DB.execute(null, "update t_rim_invoice set fbuyer_name = '某某有限公司', fbuyer_tax_no = '91330100MA27XK0009', faudit_result = '1' where fserial_no = 'S004'");
        // Running twice checks that the handled row of engine 201 for S001 survives the rerun and
        // is still marked *.
        service.executeScheme(scheme(301));
        service.executeScheme(scheme(301));
        // Eleven engines appear: 207 flags two invoices and each of the others flags one.
        assertEquals(new TreeSet<>(Set.of("201:S001*", "202:S001", "203:S002", "204:S003", "205:S003", "207:S002", "207:S009",
                "208:S005", "209:S007", "210:S005", "211:S006", "212:S008")), results(301));
        // Each invoice that some engine flagged is expected to end with audit result 1.
        for (String serial : new String[] {"S001", "S002", "S003", "S005", "S006", "S007", "S008", "S009"}) {
            assertEquals("1", auditResult(serial), serial);
        }
        assertEquals("0", auditResult("S004"));
        assertNull(auditResult("S010"));
        assertNull(auditResult("S012"));
        assertNotNull(scheme(301).getDate("last_excute_time"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("irew_scheme_log", "items", null);
        assertEquals(2, logs.length);
        DynamicObjectCollection items = logs[0].getDynamicObjectCollection("items");
        // There are twelve items although only eleven engines produced rows; seq runs up to 12 and
        // every item is marked successful.
        assertEquals(12, items.size());
        assertEquals(12, items.get(11).getInt("seq"));
        assertTrue(items.stream().allMatch(i -> Boolean.TRUE.equals(i.get("execute_result"))));
        assertEquals("1", logs[0].getString("operate_type"));
    }

    /**
     * Rewrites the first condition row of scheme 302 with a key, an operator id and a hidden
     * value, saves it, runs the scheme, and compares only engine 201's flagged serials with the
     * given list.
     */
    private void runWithCondition(String key, long operator, String value, String... flagged) {
        DB.execute(null, "delete from t_irew_audit_result");
        DynamicObject scheme = scheme(302);
        DynamicObject condition = scheme.getDynamicObjectCollection("condition_entity").get(0);
        condition.set("condition_key", key);
        condition.set("condition", operator);
        condition.set("condition_val_hide", value);
        // The scheme is reloaded after saving, so the run reads the stored condition and not this
        // in-memory copy.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        service.executeScheme(scheme(302));
        Set<String> expected = new TreeSet<>();
        for (String serial : flagged) {
            expected.add("201:" + serial);
        }
        Set<String> actual = results(302);
        // Rows of other engines are dropped, which leaves only the condition's effect on engine
        // 201.
        actual.removeIf(r -> !r.startsWith("201:"));
        assertEquals(expected, actual, key);
    }

    @Test
    void schemeConditionsLimitTheInvoicesByFieldType() {
        // Shared setup for the seven runs: every invoice gets check status 0, S003 loses its
        // original state, S004 gets a blank seller tax number and S006 a null one.
        DB.execute(null, "update t_rim_invoice set fcheck_status = '0'");
        DB.execute(null, "update t_rim_invoice set foriginal_state = null where fserial_no = 'S003'");
        DB.execute(null, "update t_rim_invoice set fsaler_tax_no = case fserial_no when 'S004' then ' ' else null end where fserial_no in ('S004', 'S006')");
        // Text, amount and date keys narrow engine 201's hits in turn: 502 with 甲 keeps S001 and
        // S002, 502 with 5000 keeps S007, and 501 with a date keeps S008.
        runWithCondition("saler_name", 502, "甲", "S001", "S002");
        runWithCondition("total_amount", 502, "5000", "S007");
        runWithCondition("invoice_date", 501, "2025-11-01", "S008");
        // A comma list whose second item holds a single quote still runs and keeps only S005.
        runWithCondition("saler_tax_no", 503, "91330100BLACK00001,x'y", "S005");
        // Operator 504 with an empty value matches the null original state of S003, and also both
        // the blank and the null tax numbers of S004 and S006; 508 keeps the other six listed
        // serials.
        runWithCondition("original_state", 504, "", "S003");
        runWithCondition("saler_tax_no", 504, "", "S004", "S006");
        runWithCondition("saler_tax_no", 508, "", "S001", "S002", "S003", "S005", "S007", "S008");
    }

    @Test
    void customEngineJudgesJoinedRowsAndNeedsBothDates() {
        // This overload takes a code and an explicit window, here the last thirty days; only S007
        // is flagged, by engine 221.
        service.executeScheme(scheme(303), "0", DateUtils.addDay(new Date(), -30), new Date());
        assertEquals(Set.of("221:S007"), results(303));
        assertEquals("1", auditResult("S007"));
        // A null start date is refused with KDException code 2001.
        KDException e = assertThrows(KDException.class, () -> service.executeScheme(scheme(303), "0", null, new Date()));
        assertEquals("2001", e.getErrorCode().getCode());
    }

    @Test
    void customEngineOverAnEntryJoinsTheInvoiceForSchemeConditions() throws Exception {
        // Adds entity object 603 and engine 224 with source 2; the engine queries items.goods_name
        // of rim_inv_ordinary and compares it by 502 with the final value 香烟.
        TestDb.load("{'bos_entityobject':[{'id':603,'number':'rim_inv_ordinary'}],'irew_engine':[{'id':224,'number':'u-004','source':'2',"
                + "'basedatafield':603,'queryfieldentity':[{'query_entity':'rim_inv_ordinary','query_field':'items.goods_name'}],"
                + "'source_detail_entry':[{'invoice_field2':'rim_inv_ordinary.items.goods_name','conditionbasedata1':502,"
                + "'data_source2':'finalValue','finalvalue':'香烟'}]}]}");
        DynamicObject scheme = scheme(302);
        // Engine 224 replaces the first engine of scheme 302, and the first condition's value
        // becomes 乙 before the save.
        scheme.getDynamicObjectCollection("engine_entry").get(0).set("engine", 224L);
        scheme.getDynamicObjectCollection("condition_entity").get(0).set("condition_val_hide", "乙");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        service.executeScheme(scheme(302), "0", DateUtils.addDay(new Date(), -3), new Date());
        // Over the last three days only S006 is flagged, and it is flagged by engine 224 through
        // the entry field.
        assertEquals(Set.of("224:S006"), results(302));
    }

    @Test
    void engineQueryTestRunsValidEnginesAndRefusesBadOnes() {
        // With true, engine 221 returns nothing on the sample data. Once S007's create time is set
        // to now, the false call returns rows keyed by rim_invoice.serial_no, and S007 is the only
        // serial among them.
        assertTrue(service.queryInvoices(BusinessDataServiceHelper.loadSingle(221L, "irew_engine"), true).isEmpty());
        DB.execute(null, "update t_rim_invoice set fcreatetime = current_timestamp where fserial_no = 'S007'");
        Set<Object> today = new TreeSet<>();
        service.queryInvoices(BusinessDataServiceHelper.loadSingle(221L, "irew_engine"), false).forEach(r -> today.add(r.get("rim_invoice.serial_no")));
        assertEquals(Set.of("S007"), today, "a real run covers today's invoices");
        // Engine 222 is refused with KDException code 0022, and engine 223 with
        // IllegalArgumentException.
        KDException e = assertThrows(KDException.class,
                () -> service.queryInvoices(BusinessDataServiceHelper.loadSingle(222L, "irew_engine"), true));
        assertEquals("0022", e.getErrorCode().getCode());
        assertThrows(IllegalArgumentException.class,
                () -> service.queryInvoices(BusinessDataServiceHelper.loadSingle(223L, "irew_engine"), true));
        assertNull(InvoiceAuditService.getInstance("1"));
    }

    @Test
    void onlyUnhandledResultsOfTheEngineAndSchemeAreDeleted() throws Exception {
        // Worked case for engine 7 and scheme 8: X is handled, Y and Z are not, and engine 6 also
        // has an unhandled Y.
        TestDb.load("{'irew_audit_result':[{'customize_engine_id':7,'warning_scheme_id':8,'serial_no':'X','handle_status':'1'},"
                + "{'customize_engine_id':7,'warning_scheme_id':8,'serial_no':'Y','handle_status':'0'},"
                + "{'customize_engine_id':6,'warning_scheme_id':8,'serial_no':'Y','handle_status':'0'},"
                + "{'customize_engine_id':7,'warning_scheme_id':8,'serial_no':'Z','handle_status':'0'}]}");
        assertEquals(Set.of("X"), service.getHandledResultSerialNos(7L, 8L));
        // Deleting with serials X and Y removes only engine 7's unhandled Y: X is handled, 6:Y
        // belongs to another engine and Z is not in the set.
        service.deleteUnHandleResult(7L, 8L, Set.of("X", "Y"));
        assertEquals(Set.of("7:X*", "6:Y", "7:Z"), results(8));
    }

    @Test
    void dateRangeByPresetCodeOrExplicitDates() {
        Date today = DateUtils.getToday();
        // With code 1, the window runs from seven days before today's midnight to tomorrow's
        // midnight.
        Pair<Date, Date> week = service.getDateRange("1", "1", null, null);
        assertEquals(DateUtils.addDay(today, -7), week.getLeft());
        assertEquals(DateUtils.addDay(today, 1), week.getRight());
        assertEquals(DateUtils.addMonth(today, -3), service.getDateRange("3", "1", null, null).getLeft());
        assertEquals(DateUtils.addYear(today, -1), service.getDateRange("5", "1", null, null).getLeft());
        assertEquals(today, service.getDateRange("6", "1", null, null).getLeft());
        Calendar cal = Calendar.getInstance();
        // Calendar.set keeps the seconds and milliseconds of the current moment, and trunc removes
        // them before the comparison.
        cal.set(2026, Calendar.MARCH, 9, 15, 30);
        // With code 2 and flag 0 the given dates are used: the start is truncated to midnight and
        // the end moves to the next midnight.
        Pair<Date, Date> custom = service.getDateRange("2", "0", cal.getTime(), cal.getTime());
        assertEquals(DateUtils.trunc(cal.getTime()), custom.getLeft());
        assertEquals(DateUtils.addDay(DateUtils.trunc(cal.getTime()), 1), custom.getRight());
        assertNull(service.getDateRange("", "1", null, null).getLeft());
    }
}
