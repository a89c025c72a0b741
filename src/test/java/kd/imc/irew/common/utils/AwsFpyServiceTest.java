/*
 * Exercises AwsFpyService against a local cloud server. It checks getting a token from the org's
 * er_bd_kdinvoicecloudcfg credentials or from the global imc_config ones, and that a token is
 * shared across instances. It also checks the check answer for a matching and a mismatching
 * invoice, and the error codes for a bad secret, a closed port and a non-JSON reply. Each test
 * restarts or repoints the global config first, because the cloud config is shared. The last tests
 * fix the URL per message type and the rule that encryption needs a 16-character key.
 */
package kd.imc.irew.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.imc.irew.common.TestDb;
import kd.imc.irew.common.invoice.checknew.model.CheckParam;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The invoice-cloud client takes a token with the org's or the global credentials, caches it, and maps errors. */
class AwsFpyServiceTest {
    /**
     * The server knows two clients and one registered invoice that check requests are compared
     * against.
     */
    static final String CLOUD = "{'clients':[{'client_id':'c-org','client_secret':'s-org','encrypt_key':'" + CloudFixture.KEY + "'},"
            + "{'client_id':'c-glb','client_secret':'s-glb','encrypt_key':'" + CloudFixture.KEY + "'}],"
            + "'register':[{'invoice_code':'044001900111','invoice_no':'47010001','invoice_date':'20240601','amount':'880.00','check_code':'11223344556677889900'}]}";

    @BeforeAll
    static void data() throws Exception {
        RequestContext.set(new RequestContext("t-j7", 4701));
        // Org 4701 has the right secret. Orgs 4702 and 4703 use c-org with a wrong secret.
        TestDb.load("{'bos_org':[{'id':4701},{'id':4702},{'id':4703}],'er_bd_kdinvoicecloudcfg':["
                + "{'org':4701,'client_id':'c-org','client_secret':'s-org','encrypt_key':'" + CloudFixture.KEY + "','enable':true},"
                + "{'org':4702,'client_id':'c-org','client_secret':'wrong','encrypt_key':'" + CloudFixture.KEY + "','enable':true},"
                + "{'org':4703,'client_id':'c-org','client_secret':'wrong','encrypt_key':'" + CloudFixture.KEY + "','enable':true}]}");
    }

    /**
     * The org id travels in the extension map. The last argument equals the final six digits of
     * the registered check code.
     */
    static CheckParam check(long orgId, String amount) {
        Map<String, Object> ext = new HashMap<>();
        ext.put("orgId", orgId);
        return new CheckParam("044001900111", "47010001", 961634333825754112L, "2024-06-01", new BigDecimal(amount), "889900", ext);
    }

    @Test
    void orgCredentialsGiveACachedTokenAndTheCheckAnswer() throws Exception {
        // The global secret is wrong, so success here can only come from org 4701's own
        // credentials.
        CloudFixture.cloud(CLOUD, "c-glb", "wrong", "0");
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject ok = service.postCheckInvoice("aws_check", check(4701, "880"));
        assertEquals("0000", ok.getString("errcode"), ok.toJSONString());
        assertEquals("11223344556677889900", ok.getJSONObject("data").getString("check_code"));
        // The amount 881 differs from the registered 880.00, so the call gets through but the
        // answer is 0005.
        assertEquals("0005", service.postCheckInvoice("aws_check", check(4701, "881")).getString("errcode"));

        Map<String, Object> body = new HashMap<>();
        body.put("invoiceCode", "044001900111");
        body.put("invoiceNo", "47010001");
        // A body without date or amount is also answered 0005. The token from a new instance
        // equals the first one's, so the cache outlives an instance.
        assertEquals("0005", AwsFpyService.newInstance().postAppJson("aws_check", 4701L, body).getString("errcode"));
        assertEquals(service.getAccessToken(4701L), AwsFpyService.newInstance().getAccessToken(4701L));
        assertNotEquals("", service.encryptByToken("{}", service.getAccessToken(4701L)));
    }

    @Test
    void globalTypeOneWinsAndBadSecretsOrServersGiveTheirCodes() throws Exception {
        // With type '1', org 4702's wrong secret does not stop the call, which reaches the
        // comparison answer 0005; with type '0', org 4703's wrong secret gives 1002.
        CloudFixture.cloud(CLOUD, "c-glb", "s-glb", "1");
        assertEquals("0005", AwsFpyService.newInstance().postCheckInvoice("aws_check", check(4702, "1")).getString("errcode"));
        CloudFixture.cloud(CLOUD, "c-glb", "s-glb", "0");
        assertEquals("1002", AwsFpyService.newInstance().postCheckInvoice("aws_check", check(4703, "1")).getString("errcode"));

        int closed;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening. Org
        // 4704 has no config row.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        CloudFixture.config("http://127.0.0.1:" + closed, "c-glb", "s-glb", "1");
        assertEquals("1021", AwsFpyService.newInstance().postAppJson("aws_check", 4704L, new HashMap<>()).getString("errcode"));

        // Answers 200 with an "<html>" body instead of JSON, which is expected to give 1132.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        html.start();
        try {
            CloudFixture.config("http://127.0.0.1:" + html.getAddress().getPort(), "c-glb", "s-glb", "1");
            assertEquals("1132", AwsFpyService.newInstance().postCheckInvoice("aws_check", check(4705, "1")).getString("errcode"));
        } finally {
            html.stop(0);
        }
    }

    @Test
    void urlFollowsTheMessageType() {
        CloudFixture.config("http://cloud.test", "c-glb", "s-glb", "0");
        AwsFpyService service = AwsFpyService.newInstance();
        // The token is appended as access_token. The aws_check type also adds eventType=11, and
        // the fpdk types put fpdk_type=4 first.
        assertEquals("http://cloud.test/m3/bill/firmament/img/handle?access_token=T&eventType=11", service.getUrl("aws_check", "T"));
        assertEquals("http://cloud.test/m6/bill/saler/grade/submit/invoice?access_token=T", service.getUrl("false_submit", "T"));
        assertEquals("http://cloud.test/fpdk-gov/fpdk/firstLogin?fpdk_type=4&access_token=T", service.getUrl("new_fpdk_login", "T"));
        assertEquals("http://cloud.test/fpdk-gov/fpdk/queryInvoice?fpdk_type=4&access_token=T", service.getUrl("new_fpdk_queryInvoice", "T"));
    }

    @Test
    void encryptionNeedsASixteenCharacterKey() {
        AwsFpyService service = AwsFpyService.newInstance();
        // A key that is not 16 characters, or a token with no cached key, gives an empty string.
        assertEquals("", service.encrypt("{}", "short-key"));
        assertEquals("", service.encryptByToken("{}", "no-such-token"));
        assertNotEquals("", service.encrypt("{}", CloudFixture.KEY));
    }
}
