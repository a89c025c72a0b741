/*
 * Drives the false-invoice query stage end to end. data() seeds schemes, invoices whose seller tax
 * numbers map to risk levels on a freshly started cloud server, and logs produced by the real
 * submit service. It then makes four of those logs due yesterday. The first test runs
 * FalseInvoiceTask and reads back log statuses, error texts, per-invoice checkresult values, audit
 * results and invoice marks. The second test passes chosen logs to FalseInvoiceQuerySysService
 * directly and checks its success, fail and error counts. Logs are kept in a map keyed by
 * FalseInvoiceSubmitTest.byContent, and every read goes back to the database.
 */
package kd.imc.irew.common.engine.impl.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.irew.common.TestDb;
import kd.imc.irew.common.utils.CloudFixture;
import kd.imc.irew.common.utils.DateUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Due logs fetch the risk levels of their applyId; levels in the engine's checkresult become audit results. */
class FalseInvoiceQueryTest {
    /**
     * The same invoice-type id that FalseInvoiceSubmitTest registers, so both classes' data use
     * one type.
     */
    static final long OE = FalseInvoiceSubmitTest.OE;
    /**
     * Keyed like "Q4501x3" (serial prefix and entry count). It holds the loaded snapshots, which
     * log() uses only for their primary keys.
     */
    static Map<String, DynamicObject> logs;

    @BeforeAll
    static void data() throws Exception {
        RequestContext.set(new RequestContext("t-j6", 4501));
        // Scheme 4521 is enabled and 4522 is disabled, and no row exists for 4529. Two logs are
        // inserted by hand: one with applyid 'unknown' that is due yesterday at status '1', and
        // one at status '0' for Q4510-1.
        TestDb.load("{'bos_org':[{'id':4501,'name':'query org'}],'bd_invoicetype':[{'id':" + OE + ",'name':'OE'}],"
                + "'irew_scheme':[{'id':4521,'name':'on','enable':'1','check_type':'4'},{'id':4522,'name':'off','enable':'0','check_type':'4'}],"
                + "'irew_audit_result':[{'serial_no':'Q4503-1','customize_engine_id':4511,'warning_scheme_id':4521,'handle_status':'0'}],"
                + "'irew_false_check_log':[{'warning_scheme_id':4521,'customize_engine_id':4511,'check_level':'3,4','status':'1',"
                + "'applyid':'unknown','next_date':'today-1','invoice':[{'serial_no':'Q4509-1','invoice_code':'Q4509','invoice_no':'1'}]},"
                + "{'warning_scheme_id':4521,'customize_engine_id':4511,'check_level':'3,4','status':'0',"
                + "'invoice':[{'serial_no':'Q4510-1','invoice_code':'Q4510','invoice_no':'1'}]}]}");
        JSONObject inv = new JSONObject(true);
        // Invoice i gets prefix Q450(i+1), so Q4501 has seller R4, Q4502 has R3 and Q4503 has R1.
        // The risk table gives R4, R3 and R1 levels 4, 3 and 1, and RX has no entry, so Q4504
        // finds no risk.
        String[] sellers = {"R4", "R3", "R1", "RX", "R4", "R4", "R4", "R3"};
        for (int i = 0; i < sellers.length; i++) {
            CloudFixture.invoices(inv, "Q450" + (i + 1), 1, OE, "rim_inv_ordinary", 4501, sellers[i]);
        }
        CloudFixture.save(inv);
        // Q4503-1 is pre-marked '1' so the run's effect on an invoice whose level falls outside
        // "3,4" can be seen; the first test expects it to end at '0'.
        DynamicObject flagged = BusinessDataServiceHelper.load("rim_invoice", "audit_result",
                new QFilter[] {new QFilter("serial_no", "=", "Q4503-1")})[0];
        flagged.set("audit_result", "1");
        SaveServiceHelper.save(new DynamicObject[] {flagged});

        CloudFixture.cloud("{'clients':[{'client_id':'c-j6','client_secret':'s-j6','encrypt_key':'" + CloudFixture.KEY
                + "','false_check':true,'quota':100}],'risk':[{'seller_tax_no':'R4','level':4},{'seller_tax_no':'R3','level':3},"
                + "{'seller_tax_no':'R1','level':1}]}", "c-j6", "s-j6", "0");
        // Q4501–Q4503 share one call, so they form the three-entry log Q4501x3. Each later call
        // makes a one-entry log. 4522 is disabled and 4529 has no scheme row.
        submit(4521, "Q4501-1", "Q4502-1", "Q4503-1");
        submit(4521, "Q4504-1");
        submit(4522, "Q4505-1");
        submit(4529, "Q4506-1");
        submit(4521, "Q4507-1");
        submit(4521, "Q4508-1");
        logs = new TreeMap<>();
        for (long scheme : new long[] {4521, 4522, 4529}) {
            logs.putAll(FalseInvoiceSubmitTest.byContent(FalseInvoiceSubmitTest.logs(scheme)));
        }
        // Only these four are moved into the past. Q4507x1 and Q4508x1 keep the next_date that
        // submit gave them, which the first test expects to be still ahead.
        for (String due : new String[] {"Q4501x3", "Q4504x1", "Q4505x1", "Q4506x1"}) {
            logs.get(due).set("next_date", DateUtils.addDay(new java.util.Date(), -1));
        }
        SaveServiceHelper.save(logs.values().toArray(new DynamicObject[0]));
    }

    /**
     * Engine 4511, check levels "3,4" and verify level "2" are fixed. Only the scheme id and the
     * invoices vary. The invoices are queried with the two fields that submit reads.
     */
    static void submit(long scheme, String... serials) {
        new FalseInvoiceSubmitSysService().submit(4511L, "3,4", "2", scheme, new ArrayList<>(QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_type_id", new QFilter[] {new QFilter("serial_no", "in", serials)})));
    }

    /**
     * Reloads by primary key, because the map's objects go stale once the task saves.
     */
    static DynamicObject log(String key) {
        return BusinessDataServiceHelper.loadSingle(logs.get(key).getPkValue(), "irew_false_check_log");
    }

    static String mark(String serial) {
        return QueryServiceHelper.queryOne("rim_invoice", "audit_result", new QFilter[] {new QFilter("serial_no", "=", serial)})
                .getString("audit_result");
    }

    /**
     * One "serial/verify_level/org/isOE/saler_name" token per audit result, ordered by serial_no
     * and joined by spaces. Serials without a result add nothing.
     */
    static String results(String... serials) {
        StringBuilder sb = new StringBuilder();
        QueryServiceHelper.query("irew_audit_result", "serial_no,verify_level,org_id,invoice_type_id,saler_name",
                new QFilter[] {new QFilter("serial_no", "in", serials)}, "serial_no").forEach(r -> sb.append(r.getString("serial_no"))
                .append('/').append(r.getString("verify_level")).append('/').append(r.getString("org_id"))
                .append('/').append(r.getLong("invoice_type_id") == OE).append('/').append(r.getString("saler_name")).append(' '));
        return sb.toString().trim();
    }

    @Test
    void schedulerQueriesDueLogsAndFlagsOnlyTheCheckedLevels() {
        new FalseInvoiceTask().run();

        DynamicObject done = log("Q4501x3");
        assertEquals("2", done.getString("status"));
        // The checkresult values follow the sellers' risk levels in entry order: R4, R3 and R1
        // give 4, 3 and 1.
        assertEquals("[4, 3, 1]", Arrays.toString(done.getDynamicObjectCollection("invoice").stream()
                .map(v -> v.getString("checkresult")).toArray()));
        // Only levels 3 and 4 are in the log's check levels, so Q4501-1 and Q4502-1 get results
        // while Q4503-1 (level 1) and the other serials get none.
        assertEquals("Q4501-1/2/4501/true/销方R4 Q4502-1/2/4501/true/销方R3",
                results("Q4501-1", "Q4502-1", "Q4503-1", "Q4504-1", "Q4505-1", "Q4506-1"));
        // Q4503-1 started at '1' from data() and ends at '0'.
        assertEquals("1,1,0", mark("Q4501-1") + "," + mark("Q4502-1") + "," + mark("Q4503-1"));

        // Seller RX has no risk entry. The log stays at status 1 with an error text instead of
        // completing.
        DynamicObject noRisk = log("Q4504x1");
        assertEquals("1", noRisk.getString("status"));
        assertTrue(noRisk.getString("new_error_info").contains("未查询到"));
        DynamicObject unknown = BusinessDataServiceHelper.load("irew_false_check_log", "status,new_error_info",
                new QFilter[] {new QFilter("applyid", "=", "unknown")})[0];
        assertEquals("1", unknown.getString("status"));
        assertTrue(unknown.getString("new_error_info").startsWith("0417"));

        // Scheme 4522 is disabled, so its log is closed with status 2. Scheme 4529 has no row, so
        // its log gets a different message.
        assertEquals("2", log("Q4505x1").getString("status"));
        assertEquals("预警方案已被禁用", log("Q4505x1").getString("new_error_info"));
        assertEquals("未找到预警方案", log("Q4506x1").getString("new_error_info"));
        assertEquals("1", log("Q4507x1").getString("status"), "a log whose next date is ahead waits");
        // The disabled scheme's invoice is never marked.
        assertNull(mark("Q4505-1"));
    }

    @Test
    void queryOfGivenLogsReturnsTheirCounts() {
        // The only status-'0' log of scheme 4521 is the hand-inserted Q4510-1 row, because submit
        // saved its own logs at status 1.
        DynamicObject status0 = BusinessDataServiceHelper.load("irew_false_check_log", "status",
                new QFilter[] {new QFilter("status", "=", "0"), new QFilter("warning_scheme_id", "=", 4521L)})[0];
        JSONObject r = new FalseInvoiceQuerySysService().query(new DynamicObject[] {log("Q4508x1"), log("Q4504x1"), status0});
        // The three logs make up one success, one fail and one error.
        assertEquals("1,1,1", r.get("success") + "," + r.get("fail") + "," + r.get("error"));
        assertEquals("3", log("Q4508x1").getDynamicObjectCollection("invoice").get(0).getString("checkresult"));
        assertEquals("Q4508-1/2/4501/true/销方R3", results("Q4508-1"));
    }
}
