/*
 * Prepares data for the cloud tests. cloud() replaces the running InvoiceCloudServer with one
 * built from a JSON description, then calls config() to rewrite the global dim_imc_config_fpy rows
 * to its URL and the given client, secret and type. config() can also be called alone to point the
 * config at any address. invoices() builds into one JSON map a rim_invoice row and a type-specific
 * detail row per invoice, and save() loads that whole map through Host.load. Only one server runs
 * at a time, since it is held in a static field.
 */
package kd.imc.irew.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.cloud.InvoiceCloudServer;

/** Test data for the cloud jobs: the invoice-cloud stand-in with the global config pointing at it, and invoices. */
public final class CloudFixture {
    /**
     * config() stores this key, and the test client entries use it as their encrypt_key.
     */
    public static final String KEY = "Hq4mZ8rT2wX6pL0v";
    private static InvoiceCloudServer server;

    private CloudFixture() {
    }

    /** Starts a fresh server from the cloud section and replaces the global config: url, client, secret, key, type. */
    public static String cloud(String cloudJson, String clientId, String secret, String type) throws Exception {
        // Stops the previous server first, so only one runs and its port is freed.
        if (server != null) {
            server.stop();
        }
        // Every single quote becomes a double quote, so values in the description cannot contain
        // an apostrophe.
        server = new InvoiceCloudServer(JSON.parseObject(cloudJson.replace('\'', '"')));
        server.start();
        return config(server.url(), clientId, secret, type);
    }

    public static String config(String url, String clientId, String secret, String type) {
        // Deletes all old rows of the type, so the config holds exactly the five keys written
        // below.
        DeleteServiceHelper.delete("imc_config", new QFilter[] {new QFilter("type", "=", "dim_imc_config_fpy")});
        // encryptkey is always KEY, whatever the caller passes.
        String[][] rows = {{"url", url}, {"clientid", clientId}, {"clientsecret", secret}, {"encryptkey", KEY}, {"type", type}};
        DynamicObject[] objs = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject("imc_config");
            objs[i].set("type", "dim_imc_config_fpy");
            objs[i].set("key", rows[i][0]);
            objs[i].set("value", rows[i][1]);
        }
        SaveServiceHelper.save(objs);
        return url;
    }

    /** n invoices of one type (rim_invoice rows plus detail rows with one item), serials prefix-1..n, created yesterday. */
    public static JSONObject invoices(JSONObject data, String prefix, int n, long type, String entity, long org, String seller) {
        for (int i = 1; i <= n; i++) {
            JSONObject row = new JSONObject(true);
            row.put("serial_no", prefix + "-" + i);
            row.put("invoice_code", prefix);
            // For example, i = 1 gives invoice number "10000001". Numbers repeat across prefixes
            // but not within one.
            row.put("invoice_no", String.valueOf(10000000 + i));
            row.put("invoice_type", type);
            row.put("invoice_date", "2024-06-01");
            row.put("org", org);
            row.put("saler_name", "销方" + seller);
            row.put("saler_tax_no", seller);
            row.put("total_amount", "100.00");
            row.put("total_tax_amount", "13.00");
            row.put("delete", "1");
            row.put("createtime", "today-1");
            add(data, "rim_invoice", row);
            // The detail row is a clone, so putting items on it leaves the rim_invoice row without
            // items.
            JSONObject detail = (JSONObject) row.clone();
            detail.put("items", JSON.parseArray("[{\"goods_name\":\"纸\",\"num\":\"1\",\"unit_price\":\"100\",\"detail_amount\":\"100\",\"tax_rate\":\"0.13\",\"tax_amount\":\"13\"}]"));
            add(data, entity, detail);
        }
        return data;
    }

    private static void add(JSONObject data, String entity, JSONObject row) {
        // Creates the entity's array on first use and appends to it afterwards, so several
        // invoices() calls can share one map.
        JSONArray rows = data.getJSONArray(entity);
        if (rows == null) {
            rows = new JSONArray();
            data.put(entity, rows);
        }
        rows.add(row);
    }

    public static void save(JSONObject data) throws Exception {
        Host.load(data);
    }
}
