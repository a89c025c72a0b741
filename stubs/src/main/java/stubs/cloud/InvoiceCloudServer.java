// Stand-in for the remote invoice cloud HTTP service. It serves only what this module calls:
// token issuing, seller-grade (false invoicing) submit/query, and invoice verification.
// Every reply is computed from the request and the "cloud" data section given to the constructor.
package stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InvoiceCloudServer {

    private final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // token -> client_id
    private final Map<String, String> applyOwner = new ConcurrentHashMap<>();  // applyId -> client_id
    private final Map<String, JSONArray> applyInvoices = new ConcurrentHashMap<>();
    private final JSONArray risk;
    private final JSONArray register;
    private HttpServer server;

    public InvoiceCloudServer(JSONObject data) {
        JSONObject d = data == null ? new JSONObject() : data;
        JSONArray cs = d.getJSONArray("clients");
        if (cs != null) {
            for (int i = 0; i < cs.size(); i++) {
                JSONObject c = (JSONObject) cs.getJSONObject(i).clone(); // own copy: quota/busy change
                clients.put(c.getString("client_id"), c);
            }
        }
        risk = d.getJSONArray("risk") == null ? new JSONArray() : d.getJSONArray("risk");
        register = d.getJSONArray("register") == null ? new JSONArray() : d.getJSONArray("register");
        JSONArray earlier = d.getJSONArray("submissions"); // submissions made before this run
        for (int i = 0; earlier != null && i < earlier.size(); i++) {
            JSONObject sub = earlier.getJSONObject(i);
            applyOwner.put(sub.getString("applyId"), sub.getString("client_id"));
            applyInvoices.put(sub.getString("applyId"), sub.getJSONArray("invoices"));
        }
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JSONObject reply = dispatch(ex.getRequestURI().getPath(), query, body);
            byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject dispatch(String path, Map<String, String> query, String body) {
        if ("/base/oauth/token".equals(path)) {
            return token(body);
        }
        boolean known = "/m6/bill/saler/grade/submit/invoice".equals(path)
                || "/m6/bill/saler/grade/query/applyId".equals(path)
                || "/m3/bill/firmament/img/handle".equals(path);
        if (!known) {
            return reply("0404", "接口不存在");
        }
        String clientId = query.get("access_token") == null ? null : tokens.get(query.get("access_token"));
        if (clientId == null) {
            return reply("1003", "access_token无效");
        }
        JSONObject client = clients.get(clientId);
        if (path.endsWith("/submit/invoice")) {
            return submit(clientId, client, body);
        }
        if (path.endsWith("/query/applyId")) {
            return queryApply(clientId, client, body);
        }
        if (!"11".equals(query.get("eventType"))) {
            return reply("0404", "不支持的事件类型");
        }
        return verify(parseObject(body));
    }

    private JSONObject token(String body) {
        JSONObject req = parseObject(body);
        String clientId = req.getString("client_id");
        JSONObject client = clientId == null ? null : clients.get(clientId);
        if (client == null) {
            return reply("1001", "client_id不存在");
        }
        String expected = DigestUtils.md5Hex(clientId + client.getString("client_secret") + req.getString("timestamp"));
        if (!expected.equals(req.getString("sign"))) {
            return reply("1002", "签名错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, clientId);
        return reply("0000", "成功").fluentPut("access_token", token);
    }

    private JSONObject submit(String clientId, JSONObject client, String body) {
        JSONArray invoices;
        try {
            invoices = decrypt(client, body).getJSONArray("invoices");
        } catch (Exception e) {
            return reply("0400", "解密失败");
        }
        if (invoices == null) {
            invoices = new JSONArray();
        }
        int quota = client.getIntValue("quota");
        int busy = client.getIntValue("busy");
        if (!client.getBooleanValue("false_check")) {
            return reply("0416", "没有虚开查询权限");
        }
        if (quota <= 0) {
            return reply("0414", "票量不足");
        }
        if (quota < invoices.size()) {
            return reply("0415", "剩余票量少于提交数量");
        }
        if (busy > 0) {
            client.put("busy", busy - 1);
            return reply("0420", "处理超时");
        }
        client.put("quota", quota - invoices.size());
        String applyId = UUID.randomUUID().toString().replace("-", "");
        applyOwner.put(applyId, clientId);
        applyInvoices.put(applyId, invoices);
        return reply("0000", "成功").fluentPut("data", new JSONObject().fluentPut("applyId", applyId));
    }

    private JSONObject queryApply(String clientId, JSONObject client, String body) {
        String applyId;
        try {
            applyId = decrypt(client, body).getString("applyId");
        } catch (Exception e) {
            return reply("0400", "解密失败");
        }
        if (applyId == null || !clientId.equals(applyOwner.get(applyId))) {
            return reply("0417", "applyId不存在");
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < applyInvoices.get(applyId).size(); i++) {
            JSONObject inv = (JSONObject) applyInvoices.get(applyId).getJSONObject(i).clone();
            String seller = inv.getString("sellerNumber");
            for (int j = 0; j < risk.size(); j++) {
                JSONObject row = risk.getJSONObject(j);
                if (seller != null && seller.equals(row.getString("seller_tax_no"))) {
                    inv.put("riskLevel", row.get("level"));
                    break;
                }
            }
            result.add(inv);
        }
        return reply("0000", "成功").fluentPut("data", result);
    }

    private JSONObject verify(JSONObject req) {
        String code = normCode(req.getString("invoiceCode"));
        String no = req.getString("invoiceNo");
        JSONObject row = null;
        for (int i = 0; i < register.size() && row == null; i++) {
            JSONObject r = register.getJSONObject(i);
            if (no != null && no.equals(r.getString("invoice_no")) && code.equals(normCode(r.getString("invoice_code")))) {
                row = r;
            }
        }
        if (row == null) {
            return reply("0006", "查无此票");
        }
        boolean same = req.getString("invoiceDate") != null && req.getString("invoiceDate").equals(row.getString("invoice_date"));
        String money = req.getString("invoiceMoney") != null ? req.getString("invoiceMoney") : req.getString("totalAmount");
        same = same && amountEquals(money, row.getString("amount"));
        String checkCode = row.getString("check_code");
        if (same && checkCode != null && !checkCode.isEmpty()) {
            String given = req.getString("checkCode");
            String tail = checkCode.length() > 6 ? checkCode.substring(checkCode.length() - 6) : checkCode;
            same = checkCode.equals(given) || tail.equals(given);
        }
        if (!same) {
            return reply("0005", "发票信息不一致");
        }
        return reply("0000", "查验成功").fluentPut("data", row.clone());
    }

    private static boolean amountEquals(String a, String b) {
        try {
            return a != null && b != null && new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String normCode(String code) {
        return code == null || "null".equals(code) ? "" : code;
    }

    private static JSONObject decrypt(JSONObject client, String body) throws Exception {
        byte[] key = client.getString("encrypt_key").getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] plain = cipher.doFinal(Base64.decodeBase64(body.trim()));
        JSONObject json = JSON.parseObject(new String(plain, StandardCharsets.UTF_8));
        if (json == null) {
            throw new IllegalArgumentException("empty body");
        }
        return json;
    }

    private static JSONObject parseObject(String body) {
        try {
            JSONObject o = JSON.parseObject(body);
            return o == null ? new JSONObject() : o;
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JSONObject reply(String errcode, String description) {
        return new JSONObject().fluentPut("errcode", errcode).fluentPut("description", description);
    }
}
