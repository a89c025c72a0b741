/*
 * Polls a remote false-invoice check service for the results of earlier check requests and records
 * them. query() loads pending logs whose next date has passed, and the array overload sends each
 * log's applyid through queryApplyId, which turns exceptions inside its try into an ordinary 9999
 * reply. When every invoice in a reply carries a riskLevel, checkInvoice writes each risk level,
 * marks the log done, removes unhandled audit results and collects serial numbers to flag or
 * clear. The collected audit results, the logs and the serial-number sets are persisted only after
 * the loop, inside one transaction, and success, fail and error counts are returned.
 */
package kd.imc.irew.common.engine.impl.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.irew.common.constant.AwsFpyConstant;
import kd.imc.irew.common.constant.IrewConstant;
import kd.imc.irew.common.engine.impl.InvoiceUpdateService;
import kd.imc.irew.common.utils.AwsFpyService;
import kd.imc.irew.common.utils.MD5;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * 虚开发票查询结果
 */
public class FalseInvoiceQuerySysService {

    private static Log LOGGER = LogFactory.getLog(FalseInvoiceQuerySysService.class);

    /**
     * Shared by every queryApplyId call on this instance for config, encryption, tokens and
     * posting.
     */
    private AwsFpyService service = AwsFpyService.newInstance();

    public void query() {
        QFilter dateQf = new QFilter("next_date", "<", new Date());
        QFilter statusQf = new QFilter("status", "=", "1");
        String selectFields = "customize_engine_id,warning_scheme_id,verify_level,check_level,applyid,create_date,new_error_info,invoice_type,next_date,status,invoice.invoice_no,invoice.invoice_code,invoice.serial_no,invoice.checkresult";

        // Only logs still in status 1 whose next_date is already past are loaded, with just the
        // listed fields, which include the invoice entry fields that checkInvoice reads and
        // writes.
        DynamicObject[] submitLogs = BusinessDataServiceHelper.load("irew_false_check_log", selectFields, new QFilter[]{dateQf, statusQf});
        query(submitLogs);
    }

    /**
     * Returns success, fail and error counts; null or empty input returns an empty object with no
     * keys rather than zero counts.
     */
    public JSONObject query(DynamicObject[] submitLogs) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("【虚开发票引擎】所有发票提交开始：{}", startTime);


        JSONObject result = new JSONObject();
        int successCount = 0;
        int failCount = 0;
        int errorCount = 0;
        if (submitLogs == null || submitLogs.length == 0) {
            return result;
        }

        List<DynamicObject> auditResultList = Lists.newArrayList();
        Set<String> updateMainSerialNos = Sets.newHashSet();
        Set<String> delMainSerialNos = Sets.newHashSet();
        // One transaction covers all logs. Any exception rolls back every save, delete and result
        // update, so the logs counted as success so far are returned as failed.
        try (TXHandle h = TX.required()) {
            try {
                for (DynamicObject submitLog : submitLogs) {
                    // Logs passed in directly may be in another status; they are counted as error,
                    // are not queried, and are saved unchanged at the end.
                    if (!StringUtils.equals(submitLog.getString("status"), "1")) {
                        errorCount++;
                        continue;
                    }

                    JSONObject queryResult = queryApplyId(submitLog.getString("applyid"));

                    // Any errcode other than 0000, including the 9999 built by queryApplyId on
                    // exceptions, stores code and description in new_error_info; status stays 1
                    // and next_date is untouched, so the log still matches query()'s filter on a
                    // later run.
                    if (!StringUtils.equals(queryResult.getString("errcode"), "0000")) {
                        failCount++;
                        submitLog.set("new_error_info", queryResult.getString("errcode") + "：" + queryResult.getString("description"));
                    } else {
                        JSONArray data = queryResult.getJSONArray("data");
                        // One invoice without a riskLevel fails the whole log, so none of its
                        // invoices gets a result and it stays pending, as with an error reply.
                        if (data.stream().map(v -> (JSONObject) v)
                                .anyMatch(v -> v.get("riskLevel") == null)) {
                            failCount++;
                            submitLog.set("new_error_info", ResManager.loadKDString("部分发票未查询到虚开校验信息。", "FalseInvoiceQuerySysService_0", "imc-irew-common", new Object[0]));
                        } else {
                            successCount++;
                            // Counted as success before checkInvoice runs, so a log whose scheme
                            // is missing or disabled still counts as success.
                            checkInvoice(submitLog, queryResult, auditResultList, updateMainSerialNos, delMainSerialNos);
                        }
                    }
                }
                // Every log is saved, failed and error ones included, so error text is stored
                // together with the status and checkresult changes made by checkInvoice.
                SaveServiceHelper.save(submitLogs);
                if (!auditResultList.isEmpty()) {
                    SaveServiceHelper.save(auditResultList.toArray(new DynamicObject[0]));
                }
                // The delete set is passed before the update set; the two can share a serial
                // number when it appears in several logs with different outcomes.
                InvoiceUpdateService.delResult(new ArrayList<>(delMainSerialNos));
                InvoiceUpdateService.addResult(new ArrayList<>(updateMainSerialNos));

                LOGGER.info("【虚开发票引擎】所有发票提交完成：{}", System.currentTimeMillis() - startTime);
            } catch (Exception e1) {
                LOGGER.error("【虚开发票引擎】查询虚开发票结果报错:", e1);
                h.markRollback();
                failCount += successCount;
                successCount = 0;
            }
        }
        result.put("success", successCount);
        result.put("fail", failCount);
        result.put("error", errorCount);
        return result;
    }

    /**
     * The applyid is wrapped in JSON and encrypted with encrypt_key from the global config; an
     * exception after the config is loaded comes back as errcode 9999 with its message, which the
     * caller handles like any failed reply.
     */
    private JSONObject queryApplyId(String applyId) {
        JSONObject data = new JSONObject();
        data.put("applyId", applyId);
        JSONObject config = service.getGlobalConfig();

        try {
            String body = service.encrypt(data.toJSONString(), config.getString("encrypt_key"));

            // When the system property hey.local.dev equals the literal here, a fixed reply with
            // two invoices at riskLevel 3 and 4 is returned with a sign and timestamp added, and
            // no token is fetched and nothing is posted; the encrypted body goes unused on this
            // path.
            if (StringUtils.equals(System.getProperty("hey.local.dev"), "2233")) {
                String timestamp = String.valueOf(System.currentTimeMillis());
                String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);

                JSONObject result = JSONObject.parseObject(
                        "{ \"errcode\": \"0000\", \"data\": [ { \"amount\": 70792.14, \"riskLevel\": 3, \"sellerName\": "
                                + "\"样本供应甲公司\", \"invoiceState\": \"0\", \"drawer\": \"\", \"goods\": [ { \"taxClassCode\": \"1080314010300000000\", \"taxRate\": \"0.13\","
                                + " \"specifType\": \"\", \"unit\": \"KG\", \"amount\": \"62647.91\", \"price\": \"16.1434564652\", \"count\": \"3880.7\", "
                                + "\"goodsName\": \"*有色金属合金*铝合金元片\", \"taxation\": \"8144.23\" } ], \"reviewer\": \"\", \"invoiceDate\": \"2020-09-04\", "
                                + "\"buyerNumber\": \"910000000000000002\", \"buyerName\": \"样本采购甲公司\", \"invoiceCode\": \"5000214130\", "
                                + "\"payee\": \"\", \"sellerNumber\": \"910000000000000001\", \"invoiceNumber\": \"06123031\", \"invoiceType\": \"52\", "
                                + "\"taxation\": 8144.23 }, { \"amount\": 95000, \"riskLevel\": 4, \"sellerName\": \"样本供应乙公司\", "
                                + "\"invoiceState\": \"0\", \"drawer\": \"\", \"goods\": [ { \"taxClassCode\": \"1080101020000000000\", \"taxRate\": \"0.13\", "
                                + "\"specifType\": \"P.C42.5\", \"unit\": \"吨\", \"amount\": \"84070.8\", \"price\": \"442.4778888889\", \"count\": \"190.0\", "
                                + "\"goodsName\": \"*非金属矿物制品*水泥\", \"taxation\": \"10929.2\" } ], \"reviewer\": \"\", \"invoiceDate\": \"2020-07-01\", "
                                + "\"buyerNumber\": \"910000000000000004\", \"buyerName\": \"样本采购乙公司\", \"invoiceCode\": \"3300221130\", "
                                + "\"payee\": \"\", \"sellerNumber\": \"910000000000000003\", \"invoiceNumber\": \"38995804\", \"invoiceType\": \"0\", "
                                + "\"taxation\": 10929.2 } ], \"description\": \"成功\" }");
                result.put("sign", sign);
                result.put("timestamp", timestamp);
                return result;
            }

            // A token is fetched on each call, and the encrypted body is then posted to the URL
            // built for MSG_QUERY_FALSE_CHECK.
            String token = service.getAccessToken(config.getString("client_id"), config.getString("client_secret"));

            String url = service.getUrl(AwsFpyConstant.MSG_QUERY_FALSE_CHECK, token);

            return service.postAppJson(url, body);
        } catch (Exception e) {
            LOGGER.info("【虚开发票校验】查询发票失败：", e);
            JSONObject result = new JSONObject();
            result.put("errcode", "9999");
            result.put("description", String.format(ResManager.loadKDString("查询错误：%s", "FalseInvoiceQuerySysService_1", "imc-irew-common", new Object[0]), e.getMessage()));
            return result;
        }
    }

    /**
     * Applies one successful reply to its log; reply entries that match none of the log's invoices
     * are ignored.
     */
    private void checkInvoice(DynamicObject submitLog, JSONObject result, List<DynamicObject> auditResultList, Set<String> updateMainSerialNos, Set<String> delMainSerialNos) {

        JSONArray data = result.getJSONArray("data");

        // The key joins code and number, e.g. 5000214130 and 06123031 give 500021413006123031; two
        // log invoices with the same pair make toMap throw, which rolls back the whole batch in
        // query.
        Map<String, DynamicObject> logInvoice = submitLog.getDynamicObjectCollection("invoice").stream()
                .collect(Collectors.toMap(v -> v.getString("invoice_code") + v.getString("invoice_no"), v -> v));

        Set<String> allSerialNos = Sets.newHashSetWithExpectedSize(logInvoice.size());
        Set<String> needResultSerialNos = Sets.newHashSetWithExpectedSize(logInvoice.size());

        String checkLevel = submitLog.getString("check_level");
        // check_level is a comma list of the risk levels to alert on; blanks are dropped, so
        // "3,4," gives {3, 4}, and a reply riskLevel of 3 is compared as the string "3".
        Set<String> checkLevelSet = Arrays.stream(checkLevel.split(","))
                .filter(v -> StringUtils.isNotBlank(v))
                .collect(Collectors.toSet());
        String verifyLevel = submitLog.getString("verify_level");
        String engineId = submitLog.getString("customize_engine_id");
        String schemeId = submitLog.getString("warning_scheme_id");

        for (int i = 0; i < data.size(); i++) {
            JSONObject json = data.getJSONObject(i);
            String key = json.getString("invoiceCode") + json.getString("invoiceNumber");
            DynamicObject logInvoiceItem = logInvoice.get(key);
            if (logInvoiceItem != null) {
                String serialNo = logInvoiceItem.getString("serial_no");
                allSerialNos.add(serialNo);
                String riskLevel = json.getString("riskLevel");
                if (checkLevelSet.contains(riskLevel)) {
                    //根据核验等级存入的
                    needResultSerialNos.add(serialNo);
                }
                // Each matched invoice gets its risk level, whether or not that level is a checked
                // one.
                logInvoiceItem.set("checkresult", riskLevel);
            }
        }

        // Set before the scheme checks, so the log is marked done and keeps its checkresult values
        // even when the scheme is missing or disabled.
        submitLog.set("status", "2");

        // The id-only load tests whether the scheme exists; loadSingle then fetches the full
        // scheme to read enable.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("irew_scheme", "id",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(schemeId))});
        if (schemes != null && schemes.length != 0) {
            // 预警方案存在时，再判断是否被禁用
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "irew_scheme");
            if (StringUtils.equals(scheme.getString("enable"), "0")) {
                submitLog.set("new_error_info", ResManager.loadKDString("预警方案已被禁用", "FalseInvoiceQuerySysService_3", "imc-irew-common", new Object[0]));
                LOGGER.info("【虚开发票校验】查询发票，该预警方案已被禁用，schemeId：{}", schemeId);
                // A disabled scheme returns before any results are deleted or created and before
                // the serial sets change.
                return;
            }
            if (!CollectionUtils.isEmpty(allSerialNos)) {
                // Earlier results for these invoices under this engine and scheme that are still
                // unhandled are removed first, so a repeat query replaces them instead of
                // duplicating them, while handled ones stay.
                deleteUnHandleResult(engineId, schemeId, allSerialNos);
            }
            QFilter auditResultSerialNo = new QFilter("serial_no", "in", needResultSerialNos);
            String selectField = "org,invoice_type,saler_name,invoice_no,total_amount,total_tax_amount,serial_no";
            // One audit result per invoice record whose serial is at a checked level, copying the
            // invoice header values; they are only collected here and are saved by query after the
            // loop.
            Arrays.stream(BusinessDataServiceHelper.load("rim_invoice", selectField, new QFilter[]{auditResultSerialNo}))
                    .forEach(v -> {
                        DynamicObject auditResult = BusinessDataServiceHelper.newDynamicObject("irew_audit_result");
                        auditResult.set("org_id", v.getLong("org_id"));
                        auditResult.set("customize_engine_id", engineId);
                        auditResult.set("warning_scheme_id", schemeId);
                        auditResult.set("serial_no", v.get("serial_no"));
                        auditResult.set("verify_level", verifyLevel);
                        auditResult.set("handle_status", IrewConstant.COMBO_NO);
                        auditResult.set("billstatus", "A");
                        auditResult.set("invoice_type_id", v.get("invoice_type_id"));
                        auditResult.set("saler_name", v.get("saler_name"));
                        auditResult.set("invoice_no", v.get("invoice_no"));
                        auditResult.set("total_amount", v.get("total_amount"));
                        auditResult.set("total_tax_amount", v.get("total_tax_amount"));
                        auditResultList.add(auditResult);
                    });
            // Invoices at a checked level are flagged, and those below the check level are queued
            // for clearing. For example, all {A, B} and need {A} give update {A} and delete {B}.
            updateMainSerialNos.addAll(needResultSerialNos);
            delMainSerialNos.addAll(allSerialNos);
            delMainSerialNos.removeAll(needResultSerialNos);
        } else {
            submitLog.set("new_error_info", ResManager.loadKDString("未找到预警方案", "FalseInvoiceQuerySysService_2", "imc-irew-common", new Object[0]));
            LOGGER.info("【虚开发票校验】查询发票，未找到该预警方案，schemeId：{}", schemeId);
            return;
        }
    }

    /**
     * Deletes at once, inside the caller's transaction, the results matching all four filters;
     * engine and scheme ids must parse as long, otherwise the exception rolls back the batch.
     */
    private void deleteUnHandleResult(Object engineId, Object schemeId, Set<String> invoiceSerialNos) {
        QFilter engineFilter = new QFilter("customize_engine_id", "=", Long.parseLong(engineId.toString()));
        QFilter schemeFilter = new QFilter("warning_scheme_id", "=", Long.parseLong(schemeId.toString()));
        QFilter handleFilter = new QFilter("handle_status", "=", IrewConstant.COMBO_NO);
        QFilter serialFilter = new QFilter("serial_no", "in", invoiceSerialNos);
        LOGGER.info("【虚开发票校验】查询发票，engineId：{}，删除未处理的预警结果，serial_no：{}", engineId,invoiceSerialNos);
        DeleteServiceHelper.delete("irew_audit_result", new QFilter[]{engineFilter, schemeFilter, handleFilter, serialFilter});
    }

}
