/*
 * Covers how false-invoice checks are sent to the invoice cloud and how the resulting log rows are
 * kept. The first test runs scheme 4421 through InvoiceAuditService and expects one log per group
 * of up to 100 unhandled invoices of the checked types. The second test calls
 * FalseInvoiceSubmitSysService directly, first with invoices and then with log ids. Between calls
 * it restarts the cloud with a different permission, quota or busy count. Its steps share the
 * org-4402 logs and must run in order, because each step reads statuses left by the one before.
 * logs() and byContent() are also used by FalseInvoiceQueryTest.
 */
package kd.imc.irew.common.engine.impl.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.TestDb;
import kd.imc.irew.common.utils.CloudFixture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A scheme with sys-013 submits the unhandled invoices of the checked types to the cloud, logged per 100. */
class FalseInvoiceSubmitTest {
    /**
     * Three invoice-type ids, each registered in bd_invoicetype under the name of its constant.
     */
    static final long OE = 961634333825754112L, SE = 961639304377984000L, EO = 1376129501813207040L;
    /**
     * String.format slots: false_check (%s), quota and busy (%d). The single quotes are swapped
     * for double quotes by CloudFixture.cloud.
     */
    static final String CLIENT = "{'client_id':'c-j5','client_secret':'s-j5','encrypt_key':'" + CloudFixture.KEY + "','false_check':%s,'quota':%d,'busy':%d}";

    @BeforeAll
    static void data() throws Exception {
        // Engine sys-013 has checkresult '3,4', and scheme 4421 runs it for org 4401 at level '2'.
        // Q4401-2 already has a handled result (handle_status '1').
        TestDb.load("{'bos_org':[{'id':4401,'name':'submit org'},{'id':4402,'name':'other org'}],"
                + "'bd_invoicetype':[{'id':" + OE + ",'name':'OE'},{'id':" + SE + ",'name':'SE'},{'id':" + EO + ",'name':'EO'}],"
                + "'irew_engine':[{'id':4411,'number':'sys-013','name':'虚开','source':'1','enable':'1','checkresult':'3,4'}],"
                + "'irew_scheme':[{'id':4421,'name':'false-invoice check','enable':'1','check_type':'4','date_range':'2','createorg':4401,"
                + "'mul_use_org':[{'fbasedataid':4401}],'engine_entry':[{'engine':4411,'chek_level':'2'}]}],"
                + "'irew_audit_result':[{'serial_no':'Q4401-2','customize_engine_id':4411,'warning_scheme_id':4421,'handle_status':'1'}]}");
        // Org 4401 gets 102 invoices of type OE, one SE invoice and one EO invoice.
        JSONObject inv = CloudFixture.invoices(new JSONObject(true), "Q4401", 102, OE, "rim_inv_ordinary", 4401, "S1");
        CloudFixture.invoices(inv, "Q4402", 1, SE, "rim_inv_special", 4401, "S1");
        CloudFixture.invoices(inv, "Q4403", 1, EO, "rim_inv_electric", 4401, "S1");
        // org 4402: 150 special then 1 ordinary (the submit groups the special type first)
        CloudFixture.invoices(inv, "Q4404", 150, SE, "rim_inv_special", 4402, "S1");
        CloudFixture.invoices(inv, "Q4405", 1, OE, "rim_inv_ordinary", 4402, "S1");
        CloudFixture.save(inv);
    }

    /**
     * Each call starts a new server holding only client c-j5, so the quota and busy counts begin
     * again.
     */
    static void cloud(boolean falseCheck, int quota, int busy) throws Exception {
        CloudFixture.cloud("{'clients':[" + String.format(CLIENT, falseCheck, quota, busy) + "]}", "c-j5", "s-j5", "0");
    }

    /**
     * Finds primary keys by scheme id, then loads full objects so the invoice entries are present.
     */
    static DynamicObject[] logs(long schemeId) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("irew_false_check_log",
                new QFilter[] {new QFilter("warning_scheme_id", "=", schemeId)}, "id", 0);
        return BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("irew_false_check_log").getDynamicObjectType());
    }

    /** serial prefix and count per log, e.g. "Q4401x100". */
    static Map<String, DynamicObject> byContent(DynamicObject[] logs) {
        Map<String, DynamicObject> map = new TreeMap<>();
        for (DynamicObject log : logs) {
            String first = log.getDynamicObjectCollection("invoice").get(0).getString("serial_no");
            map.put(first.substring(0, first.indexOf('-')) + "x" + log.getDynamicObjectCollection("invoice").size(), log);
        }
        return map;
    }

    @Test
    void schemeRunLogsCheckedUnhandledInvoicesPerHundredAndStoresApplyIds() throws Exception {
        cloud(true, 500, 0);
        RequestContext.set(new RequestContext("t-j5", 4401));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(4421L, "irew_scheme");
        // The scheme run submits work to thread pools, so awaitAll must come before any log is
        // read.
        InvoiceAuditService.getInstance("4").executeScheme(scheme);
        ThreadPools.awaitAll();

        Map<String, DynamicObject> logs = byContent(logs(4421));
        // 102 OE minus the handled Q4401-2 leaves 101 invoices, split into 100 and 1. The one SE
        // invoice gets its own log. EO is left out.
        assertEquals("[Q4401x1, Q4401x100, Q4402x1]", logs.keySet().toString());
        List<String> serials = new ArrayList<>();
        for (DynamicObject log : logs.values()) {
            assertEquals("1", log.getString("status"));
            assertEquals(32, log.getString("applyid").length());
            assertEquals("3,4", log.getString("check_level"));
            // The verify level comes from the scheme's engine entry chek_level '2', and the check
            // level from the engine's checkresult.
            assertEquals("2", log.getString("verify_level"));
            assertEquals(4411L, log.getLong("customize_engine_id"));
            log.getDynamicObjectCollection("invoice").forEach(v -> serials.add(v.getString("serial_no")));
        }
        assertEquals("rim_inv_special", logs.get("Q4402x1").getString("invoice_type"));
        // 102 = 101 OE invoices + 1 SE invoice.
        assertEquals(102, serials.size());
        assertFalse(serials.contains("Q4401-2"), "a handled invoice is not submitted");
        assertFalse(serials.contains("Q4403-1"), "an all-electronic invoice is not a checked type");
    }

    @Test
    void permissionQuotaAndBusyRepliesStopOrRetryAndOnlyStatusZeroIsResubmitted() throws Exception {
        List<DynamicObject> invoices = new ArrayList<>(QueryServiceHelper.query("rim_invoice", "serial_no,invoice_type_id",
                new QFilter[] {new QFilter("org_id", "=", 4402L)}));
        // 0416: the logs are written at status 0 but nothing of the reply is stored
        cloud(false, 500, 0);
        // Scheme id 4499 has no scheme row. It only tags the logs so that logs(4499) finds them.
        new FalseInvoiceSubmitSysService().submit(4411L, "3,4", "2", 4499L, invoices);
        Map<String, DynamicObject> logs = byContent(logs(4499));
        // The 150 SE invoices split into 100 and 50 ahead of the one OE invoice, as the data()
        // comment says.
        assertEquals("[Q4404x100, Q4404x50, Q4405x1]", logs.keySet().toString());
        for (DynamicObject log : logs.values()) {
            assertEquals("0", log.getString("status"));
            assertNull(log.getString("new_error_info"));
        }
        Object big = logs.get("Q4404x100").getPkValue(), rest = logs.get("Q4404x50").getPkValue(), small = logs.get("Q4405x1").getPkValue();

        // 0415 on the second post stops the third, which the quota left would have taken
        cloud(true, 120, 0);
        // Posted in the order big (100), rest (50), small (1). Quota 120 covers the first post
        // only.
        JSONObject r = new FalseInvoiceSubmitSysService().submit(new Object[] {big, rest, small});
        assertEquals(1, r.getIntValue("success"));
        assertFalse(r.getBooleanValue("update"));
        logs = byContent(logs(4499));
        assertEquals("1", logs.get("Q4404x100").getString("status"));
        assertEquals("0", logs.get("Q4404x50").getString("status"));
        assertEquals("0", logs.get("Q4405x1").getString("status"));

        // 0420 is posted three times in all, then the log fails; the next one takes the fourth post
        cloud(true, 500, 3);
        // big is already at status 1 and is not posted again. rest gets all three busy replies,
        // and small succeeds on the fourth post. Together they give one success, one fail and one
        // error.
        r = new FalseInvoiceSubmitSysService().submit(new Object[] {rest, small, big});
        assertEquals("1,1,1,true", r.get("success") + "," + r.get("fail") + "," + r.get("error") + "," + r.get("update"));
        logs = byContent(logs(4499));
        assertTrue(logs.get("Q4404x50").getString("new_error_info").startsWith("0420"));
        assertEquals("0", logs.get("Q4404x50").getString("status"));
        assertEquals("1", logs.get("Q4405x1").getString("status"));

        // Two busy replies are fewer than the three attempts, so rest succeeds on its third post.
        cloud(true, 500, 2);
        r = new FalseInvoiceSubmitSysService().submit(new Object[] {rest});
        assertEquals(1, r.getIntValue("success"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(rest, "irew_false_check_log").getString("status"));
    }
}
