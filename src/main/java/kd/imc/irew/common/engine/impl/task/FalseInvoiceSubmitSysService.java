package kd.imc.irew.common.engine.impl.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.irew.common.constant.AwsFpyConstant;
import kd.imc.irew.common.constant.InputInvoiceTypeEnum;
import kd.imc.irew.common.utils.AwsFpyService;
import kd.imc.irew.common.utils.DateUtils;
import kd.imc.irew.common.utils.MD5;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang.StringUtils;

/**
 * 虚开发票校验，发票入库
 */
public class FalseInvoiceSubmitSysService {

    /**
     * Shared logger; the engine logs each submit response and every stop condition through it.
     */
    private static Log LOGGER = LogFactory.getLog(FalseInvoiceSubmitSysService.class);
    /**
     * Batch size for one submission request: submitInfo splits loaded invoices into groups of this
     * many, and each group becomes one log record.
     */
    private final static int MAX_COUNT = 100;
    /**
     * Page size for serial-number lookups, and also the row cap passed to queryPrimaryKeys, so a
     * single load never returns more than this many invoices.
     */
    private final static int MAX_QUERY_COUNT = 10000;
    /**
     * Supplies the global config, encryption, access token, request URL and HTTP post used by the
     * private submit(JSONArray).
     */
    private AwsFpyService service;
    /**
     * Invoice type ids eligible for checking; the batch entry point drops any invoice whose
     * invoice_type_id is not in this set before grouping.
     */
    private static final Set<Long> CHECK_FALSE_TYPE_SET = Collections.unmodifiableSet(
            Sets.newHashSet(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), // 普票电票
                    InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), // 专票电票
                    InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),  // 普票纸票
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),   // 专票纸票
                    InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(),   // 普票卷票
                    InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),   // 过路过桥费发票
                    InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode(), //二手车发票
                    InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()    //机动车发票
                    ));

    /**
     * Maps an invoice type id to the type code the submit interface expects; convert looks it up
     * with the pk of the invoice_type base-data value.
     */
    private final static Map<Long, String> INVOICE_SUBMIT_TYPE_MAP;

    /**
     * Keyed by invoice entity name, each inner map renames entity property names to request JSON
     * keys; a property absent from the inner map is left out of the request.
     */
    private final static Map<String, Map<String, String>> INVOICE_SUBMIT_FIELDS_MAP;

    static {
        // 发票类型id与提交接口发票类型编码对照
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(8);
        // One entry per type in CHECK_FALSE_TYPE_SET, so each eligible type has a code here.
        map.put(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), "51");
        map.put(InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(), "41");
        map.put(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(), "2");
        map.put(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), "52");
        map.put(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "0");
        map.put(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(), "53");
        map.put(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode(), "42");
        map.put(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), "12");

        INVOICE_SUBMIT_TYPE_MAP = Collections.unmodifiableMap(map);
        
        
        // Outer map keyed by entity name, as returned by getDataEntityType().getName() on a loaded
        // invoice.
        Map<String, Map<String, String>> typeMap = Maps.newHashMapWithExpectedSize(8);

        // Shared by ordinary, special and toll invoices, and covers both header and entry (items)
        // properties; for example header total_amount and entry detail_amount both become
        // "amount", at different nesting levels.
        Map<String, String> normalMap = Maps.newHashMapWithExpectedSize(24);
        normalMap.put("total_amount", "amount");
        normalMap.put("buyer_name", "buyerName");
        normalMap.put("buyer_tax_no", "buyerNumber");
        normalMap.put("drawer", "drawer");
        normalMap.put("items", "goods");
        normalMap.put("detail_amount", "amount");
        normalMap.put("num", "count");
        normalMap.put("goods_name", "goodsName");
        normalMap.put("unit_price", "price");
        normalMap.put("spec_model", "specifType");
        normalMap.put("goods_code", "taxClassCode");
        normalMap.put("tax_rate", "taxRate");
        normalMap.put("tax_amount", "taxation");
        normalMap.put("unit", "unit");
        normalMap.put("invoice_code", "invoiceCode");
        normalMap.put("invoice_date", "invoiceDate");
        normalMap.put("invoice_no", "invoiceNumber");
        normalMap.put("invoice_status", "invoiceState");
        normalMap.put("invoice_type", "invoiceType");
        normalMap.put("payee", "payee");
        normalMap.put("reviewer", "reviewer");
        normalMap.put("saler_name","sellerName");
        normalMap.put("saler_tax_no", "sellerNumber");
        normalMap.put("total_tax_amount", "taxation");
        normalMap.put("serial_no", "serialNo");
        typeMap.put("rim_inv_ordinary", normalMap);
        typeMap.put("rim_inv_special", normalMap);
        typeMap.put("rim_inv_toll", normalMap);
        
        // Used-car invoices use buyer_id_no and saler_id_no for buyer and seller numbers and have
        // no items mapping, so no goods array is produced.
        Map<String, String> usedCarMap = Maps.newHashMapWithExpectedSize(24);
        usedCarMap.put("total_amount", "amount");
        usedCarMap.put("buyer_name", "buyerName");
        usedCarMap.put("buyer_id_no", "buyerNumber");
        usedCarMap.put("drawer", "drawer");  
        usedCarMap.put("invoice_code", "invoiceCode");
        usedCarMap.put("invoice_date", "invoiceDate");
        usedCarMap.put("invoice_no", "invoiceNumber");
        usedCarMap.put("invoice_status", "invoiceState");
        usedCarMap.put("invoice_type", "invoiceType");
        usedCarMap.put("saler_name","sellerName");
        usedCarMap.put("saler_id_no", "sellerNumber");
        usedCarMap.put("serial_no", "serialNo");
        typeMap.put("rim_inv_usedcar", usedCarMap);
        
        // Motor invoices keep tax-number fields but, like used cars, have no items mapping.
        Map<String, String> motorMap = Maps.newHashMapWithExpectedSize(24);
        motorMap.put("total_amount", "amount");
        motorMap.put("buyer_name", "buyerName");
        motorMap.put("buyer_tax_no", "buyerNumber");
        motorMap.put("drawer", "drawer");
        motorMap.put("invoice_code", "invoiceCode");
        motorMap.put("invoice_date", "invoiceDate");
        motorMap.put("invoice_no", "invoiceNumber");
        motorMap.put("invoice_status", "invoiceState");
        motorMap.put("invoice_type", "invoiceType");
        motorMap.put("saler_name","sellerName");
        motorMap.put("saler_tax_no", "sellerNumber");
        motorMap.put("total_tax_amount", "taxation");
        motorMap.put("serial_no", "serialNo");
        typeMap.put("rim_inv_motor", motorMap);
        
        // Wrapped read-only after all three maps are filled; the same normalMap instance backs
        // three keys.
        INVOICE_SUBMIT_FIELDS_MAP = Collections.unmodifiableMap(typeMap);

    }
    
    /**
     * Each instance holds its own AwsFpyService obtained from newInstance().
     */
    public FalseInvoiceSubmitSysService() {
        service = AwsFpyService.newInstance();
    }

    /**
     * 批量提交虚开发票信息入库
     *
     * @param pkIds
     * @return
     */
    public JSONObject submit(Object[] pkIds) {
        // A blank irew_false_check_log object is created only to get its type for the load below.
        DynamicObjectType dt = BusinessDataServiceHelper.newDynamicObject("irew_false_check_log")
                .getDynamicObjectType();
        // Loads the log records that saveLog stored earlier; each holds one batch of up to
        // MAX_COUNT invoices in its invoice entry.
        DynamicObject[] submitLogs = BusinessDataServiceHelper.load(pkIds, dt);
        JSONObject result = new JSONObject();
        int success = 0;
        int fail = 0;
        int error = 0;
        // Returned to the batch caller; false tells it to stop submitting further pages.
        boolean update = true;
        for (DynamicObject submitLog : submitLogs) {
            // Only logs in status "0" (not yet accepted) are sent; any other status counts as
            // error and is skipped.
            if (!StringUtils.equals(submitLog.getString("status"), "0")) {
                error++;
                continue;
            }
            // Serial numbers from the log's entries identify the invoices to reload, so the
            // request is rebuilt from current invoice data.
            Set<String> serialNos = submitLog.getDynamicObjectCollection("invoice").stream()
                    .map(v -> v.getString("serial_no")).collect(Collectors.toSet());
            // saveLog stored the invoice entity name in invoice_type, so it can be passed straight
            // to loadBySerialNo.
            String entity = submitLog.getString("invoice_type");
            // Returns null when no primary keys match, which leads to the "not found" branch.
            DynamicObject[] invoices = loadBySerialNo(entity, serialNos.toArray(new String[0]));
            if (invoices != null) {
                // Property set and field map come from the first invoice; all invoices here are of
                // one entity, so one map serves the whole batch.
                DataEntityPropertyCollection props = invoices[0].getDynamicObjectType().getProperties();
                Map<String, String> fields = INVOICE_SUBMIT_FIELDS_MAP.get(invoices[0].getDataEntityType().getName());
                JSONArray jsonArray = convert(invoices, props, fields);
                // Resolves to the private submit(JSONArray), which encrypts, posts and retries.
                JSONObject submitResult = this.submit(jsonArray);

                // 0416 saves the logs submitted so far in this call and returns, and update=false
                // stops the caller's loop.
                if (StringUtils.equals(submitResult.getString("errcode"), "0416")) {
                    // Logs already updated earlier in the loop are saved before returning; the
                    // current and later logs keep status "0".
                    LOGGER.info("【虚开发票引擎】{}，不入库。", submitResult.getString("description"));
                    update = false;
                    SaveServiceHelper.save(submitLogs);
                    result.put("success", success);
                    result.put("fail", fail);
                    result.put("error", error);
                    result.put("update", update);
                    return result;
                } else if (StringUtils.equals(submitResult.getString("errcode"), "0414")
                        || StringUtils.equals(submitResult.getString("errcode"), "0415")) {
                    // Breaking out still reaches the save after the loop, unlike the 0416 branch
                    // that saves and returns at once.
                    LOGGER.info("【虚开发票引擎】{}，后续不再请求。", submitResult.getString("description"));
                    update = false;
                    break;
                } else {
                    // logSubmitId here acts as a response parser: it builds a new, unsaved log
                    // whose applyid and error text are copied onto the existing record.
                    DynamicObject submitLogNew = logSubmitId(submitResult, jsonArray);
                    String applyid = submitLogNew.getString("applyid");
                    // logSubmitId sets applyid to a single space unless errcode is "0000";
                    // isNotBlank treats that space as blank, so only an accepted submission counts
                    // as success.
                    if (StringUtils.isNotBlank(applyid)) {
                        submitLog.set("applyid", applyid);
                        submitLog.set("status", "1");
                        // 提交成功
                        success++;
                    } else {
                        fail++;
                    }
                    // Overwritten on every attempt; for a "0000" response logSubmitId sets no
                    // error text, so this copies whatever value the new log holds.
                    submitLog.set("new_error_info", submitLogNew.get("new_error_info"));
                }
            } else {
                // The log stays in status "0", so a later call to this method will retry it.
                submitLog.set("new_error_info", ResManager.loadKDString("没查到数据", "FalseInvoiceSubmitSysService_0", "imc-irew-common"));
                fail++;
            }

        }
        // 更新提交日志
        SaveServiceHelper.save(submitLogs);
        
        // Counts are returned as a JSON object together with update; the batch caller reads only
        // update.
        result.put("success", success);
        result.put("fail", fail);
        result.put("error", error);
        result.put("update", update);
        return result;
    }

    /**
     * 按发票类型分组保存提交日志，再逐批提交
     *
     * @param engineId
     * @param engineLv
     * @param schemeLv
     * @param schemeId
     * @param invoiceList
     */
    public void submit(Object engineId, String engineLv, String schemeLv, Object schemeId,
            List<DynamicObject> invoiceList) {
        // Start time is logged, and elapsed milliseconds are logged on completion.
        long t1 = System.currentTimeMillis();
        LOGGER.info("【虚开发票引擎】所有发票提交开始：{}", t1);
        
        // 获取虚开发票校验类型的发票信息
        List<DynamicObject> invs = invoiceList.stream()
                .filter(v -> CHECK_FALSE_TYPE_SET.contains(v.getLong("invoice_type_id"))).collect(Collectors.toList());
        // Nothing is saved or submitted when no invoice is of an eligible type.
        if (invs.isEmpty()) {
            return ;
        }
        // 按类型
        Map<Long, List<DynamicObject>> typeMaps = invs.stream()
                .collect(Collectors.groupingBy(v -> v.getLong("invoice_type_id")));
        // One element per query page: the primary keys of the log records saved for that page,
        // submitted in order afterwards.
        List<Object[]> idList = Lists.newArrayList();
        try {
            // Phase one builds and saves logs for every type and page; phase two submits. So logs
            // exist even if submission later stops early.
            typeMaps.forEach((k, list) -> {
                // The entity name chosen by type id is used both for loading invoices and as the
                // log's invoice_type.
                String entity = InputInvoiceTypeEnum.getEntity(k);

                // distinct removes repeated serial numbers so an invoice is not placed in two
                // batches.
                List<String> serialNos = list.stream().map(v -> v.getString("serial_no")).distinct()
                        .collect(Collectors.toList());
                // Inside forEach, return only skips this type.
                if (serialNos == null || serialNos.isEmpty()) {
                    return;
                }

                // 一万个为一组
                for (int i = 0; serialNos.size() > i; i += MAX_QUERY_COUNT) {
                    // Pages end at the list size; with 25000 serial numbers the pages are 0–10000,
                    // 10000–20000 and 20000–25000.
                    int to = (i + MAX_QUERY_COUNT > serialNos.size()) ? serialNos.size() : (i + MAX_QUERY_COUNT);
                    // subList is a view of serialNos and is only read before the next page.
                    List<String> pageList = serialNos.subList(i, to);
                    // 查分页后发票信息
                    DynamicObject[] invoices = loadBySerialNo(entity, pageList.toArray(new String[0]));
                    // 查询的发票提交
                    List<DynamicObject> submitIdLogList = submitInfo(invoices);
                    // 记录日志
                    Object[] saves = saveLog(engineId, engineLv, schemeLv, schemeId, entity,
                            submitIdLogList);
                    // Saved objects carry their generated pk, which submit(Object[]) uses to
                    // reload the logs.
                    Object[] ids = Arrays.stream(saves).map(v -> ((DynamicObject) v).getPkValue()).toArray();
                    idList.add(ids);
                }
            });

            // 执行发票校验，返回不再更新时停止
            JSONObject result = null;
            // Pages go in the order their logs were saved; result holds only the last page's
            // counts.
            for (Object[] pks : idList) {
                result = this.submit(pks);
                // Stops on 0414, 0415 or 0416, which set update to false in submit(Object[]).
                if(!result.getBoolean("update")) {
                    break;
                }
            }

            LOGGER.info("【虚开发票引擎】所有发票提交完成：{}", System.currentTimeMillis() - t1);
        } catch (Exception e) {
            // Any exception, from saving or submitting, is logged and not rethrown, so the caller
            // gets no signal of failure.
            LOGGER.error("【虚开发票引擎】提交虚开发票信息报错:", e);
        }

    }

    /**
     * Matches on serial_no with an "in" filter and caps the key query at MAX_QUERY_COUNT rows.
     */
    private DynamicObject[] loadBySerialNo(String entity, String[] serialNos) {
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[] { serialFilter },
                null, MAX_QUERY_COUNT);
        if (!CollectionUtils.isEmpty(idList)) {
            // Loads full objects so entry collections such as items are available to convert.
            return BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(entity));
        } else {
            // Callers test for null, not for an empty array.
            return null;
        }
    }

    /**
     * Builds unsaved log records, one per batch, each with status "0" and its invoices in the
     * entry; saveLog fills the engine fields and saves them.
     */
    private List<DynamicObject> submitInfo(DynamicObject[] invoiceDetailArr) {
        List<DynamicObject> submitIdLogList = Lists.newArrayList();
        // A null result from loadBySerialNo yields an empty list, so saveLog saves nothing for
        // that page.
        if (invoiceDetailArr == null || invoiceDetailArr.length == 0) {
            return submitIdLogList;
        }
        DataEntityPropertyCollection props = invoiceDetailArr[0].getDynamicObjectType().getProperties();
        Map<String, String> fields = INVOICE_SUBMIT_FIELDS_MAP.get(invoiceDetailArr[0].getDataEntityType().getName());
        /** 发票转化，每组100张 **/
        for (int i = 0; invoiceDetailArr.length > i; i += MAX_COUNT) {
            // With 250 invoices the batches are 0–100, 100–200 and 200–250, giving three logs.
            int to = (i + MAX_COUNT > invoiceDetailArr.length) ? invoiceDetailArr.length : (i + MAX_COUNT);
            DynamicObject[] invoices = Arrays.copyOfRange(invoiceDetailArr, i, to);
            JSONArray jsonArray = convert(invoices, props, fields);
            // Passing null builds a pending log: status "0", blank applyid, and no error text.
            DynamicObject submitIdLog = logSubmitId(null, jsonArray);
            submitIdLogList.add(submitIdLog);
        }
        return submitIdLogList;
    }

    /**
     * Only properties named in fields are emitted. Entry collections are converted recursively
     * with the same map, so header and entry property names share one map.
     */
    private JSONArray convert(DynamicObject[] invoices, DataEntityPropertyCollection props,
            Map<String, String> fields) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < invoices.length; i++) {
            JSONObject jsonObject = new JSONObject();
            for (IDataEntityProperty prop : props) {
                String jsonKey = fields.get(prop.getName());
                if (jsonKey == null) {
                    continue;
                }
                Object val = invoices[i].get(prop.getName());
                // Dates are turned into strings by DateUtils.format before serialisation.
                if (prop instanceof DateTimeProp) {
                    // 日期类型
                    val = DateUtils.format((Date) val);
                } else if (StringUtils.equals(prop.getName(), "invoice_type")) {
                    // invoice_type is base data; its pk selects the submit type code, and a type
                    // missing from the map yields null.
                    val = INVOICE_SUBMIT_TYPE_MAP.get(((DynamicObject) val).getPkValue());
                } else if (prop instanceof EntryProp) {
                    DynamicObjectCollection collection = (DynamicObjectCollection) val;
                    // An empty entry collection is put into the JSON unchanged rather than
                    // converted.
                    if (!collection.isEmpty()) {
                        DynamicObject[] entriesArray = collection.toArray(new DynamicObject[0]);
                        DataEntityPropertyCollection entryProps = collection.getDynamicObjectType().getProperties();
                        val = convert(entriesArray, entryProps, fields);
                    }
                }
                // Each mapped key is written; when two properties map to the same key in one
                // object, the later one in property order wins.
                jsonObject.put(jsonKey, val);
            }
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * The request wraps the converted array under "invoices" and is encrypted with the configured
     * encrypt_key before posting.
     */
    private JSONObject submit(JSONArray jsonArray) {
        JSONObject requestDataJson = new JSONObject();
        requestDataJson.put("invoices", jsonArray);
        JSONObject globalConfig = service.getGlobalConfig();
        
        String body = null;
        try {
            body = service.encrypt(requestDataJson.toJSONString(), globalConfig.getString("encrypt_key"));
            
            // When this system property matches, no request is sent; the method returns a canned
            // response carrying an MD5 sign of client_id, client_secret and timestamp, built from
            // the first invoice only.
            if(StringUtils.equals(System.getProperty("hey.local.dev"), "2233")) {
                JSONArray invoices = new JSONArray();
                invoices.add(jsonArray.get(0));
                requestDataJson.put("invoices", invoices);
                body = service.encrypt(requestDataJson.toJSONString(), globalConfig.getString("encrypt_key"));
                
                String timestamp = String.valueOf(System.currentTimeMillis());
                String signMsg = globalConfig.getString("client_id") + globalConfig.getString("client_secret") + timestamp;
                String sign = MD5.md5Hex(signMsg);
                
                JSONObject result = JSONObject.parseObject(ResManager.loadKDString("{ \"errcode\": \"0000\", \"description\": \"成功\", \"data\": { \"applyId\": \"f7762daf5291087c3dd153baf740f28b\", \"thirdRwhId\": \"B20220930135615855\" } }", "FalseInvoiceSubmitSysService_1", "imc-irew-common"));  
                result = JSONObject.parseObject(ResManager.loadKDString("{ \"errcode\": \"0415\", \"description\": \"票量少\"}", "FalseInvoiceSubmitSysService_2", "imc-irew-common"));
                result = JSONObject.parseObject(ResManager.loadKDString("{ \"errcode\": \"0414\", \"description\": \"没票量\"}", "FalseInvoiceSubmitSysService_3", "imc-irew-common"));
                result = JSONObject.parseObject(ResManager.loadKDString("{ \"errcode\": \"0416\", \"description\": \"没权限\"}", "FalseInvoiceSubmitSysService_4", "imc-irew-common"));
                result.put("sign", sign);
                result.put("timestamp", timestamp);
                return result;
            }
            
            // A token is fetched for every batch using the configured client_id and client_secret.
            String accessToken = service.getAccessToken(globalConfig.getString("client_id"),
                    globalConfig.getString("client_secret"));

            String requestUrl = service.getUrl(AwsFpyConstant.MSG_SUBMIT_FALSE_CHECK, accessToken);
            JSONObject result = service.postAppJson(requestUrl, body);
            // Quota errors 0414 and 0415 return immediately without retry; the caller then stops
            // further submissions.
            if (StringUtils.equals(result.getString("errcode"), "0414")
                    || StringUtils.equals(result.getString("errcode"), "0415")) {
                LOGGER.info("【虚开发票校验】提交发票，票量不足，停止交互：{}", result.toJSONString());
                return result;
            } else if (StringUtils.equals(result.getString("errcode"), "0416")) {
                LOGGER.info("【虚开发票校验】提交发票，没有虚开发票查询权限，停止交互：{}", result.toJSONString());
                return result;
            } else {
                // Errcode 0420 is retried at most twice: i goes 1 to 2, then 2 to 3, and at 3 the
                // loop breaks, so up to three posts are made in total.
                int i = 1;
                while (StringUtils.equals(result.getString("errcode"), "0420")) {
                    if (i > 2) {
                        break;
                    }
                    i++;
                    LOGGER.info("【虚开发票校验】提交发票，超时重试第{}次，记录超时失败结果：{}", i, result.toJSONString());
                    result = service.postAppJson(requestUrl, body);
                }
                return result;
            }
        } catch (Exception e) {
            // Any exception becomes errcode "9999" with the message; the caller treats it as an
            // ordinary failure and keeps going.
            LOGGER.info("【虚开发票校验】提交发票失败：", e);
            JSONObject result = new JSONObject();
            result.put("errcode", "9999");
            result.put("description", String.format(ResManager.loadKDString("查询错误：%s", "FalseInvoiceSubmitSysService_5", "imc-irew-common"), e.getMessage()));
            return result;
        }
    }

    /**
     * Builds a new, unsaved log: status "1" with the applyId from data when errcode is "0000",
     * otherwise status "0" with errcode and description as error text.
     */
    private DynamicObject logSubmitId(JSONObject result, JSONArray jsonArray) {
        LOGGER.info("【虚开发票校验】提交发票：submitResult：{}", result);
        DynamicObject submitLog = BusinessDataServiceHelper.newDynamicObject("irew_false_check_log");
        // 状态
        String status = "0";
        // A single space instead of an empty value; callers test it with isNotBlank.
        String applyid = " ";
        if (result != null) {
            if (StringUtils.equals(result.getString("errcode"), "0000")) {
                status = "1";
                applyid = result.getJSONObject("data").getString("applyId");
            } else {
                // 错误信息
                submitLog.set("new_error_info", result.getString("errcode") + "：" + result.getString("description"));
            }
        }
        submitLog.set("applyid", applyid);
        submitLog.set("status", status);

        // 提交发票
        DynamicObjectCollection invoices = submitLog.getDynamicObjectCollection("invoice");
        // Entry rows copy number, code and serial from the converted JSON, with seq starting at 1;
        // serialNo is what submit(Object[]) later uses to reload the invoices.
        for (int i = 0; i < jsonArray.size(); i++) {
            DynamicObject invoice = invoices.addNew();
            JSONObject json = jsonArray.getJSONObject(i);
            invoice.set("invoice_no", json.getString("invoiceNumber"));
            invoice.set("invoice_code", json.getString("invoiceCode"));
            invoice.set("serial_no", json.getString("serialNo"));
            invoice.set("seq", i + 1);
        }

        return submitLog;
    }

    /**
     * Stamps every pending log with engine and scheme ids, both levels, the entity name, and a
     * next date one day after the creation time, then saves them all in one call.
     */
    private Object[] saveLog(Object engineId, String engineLv, String schemeLv, Object schemeId,
            String entity, List<DynamicObject> submitIdLogList) {
        Date currentDate = new Date();
        Date nextDate = DateUtils.addDay(currentDate, 1);
        LOGGER.info("【虚开发票校验】提交发票入日志表：{}", submitIdLogList.size());
        for (DynamicObject submitIdLog : submitIdLogList) {
            submitIdLog.set("customize_engine_id", engineId);
            submitIdLog.set("warning_scheme_id", schemeId);
            submitIdLog.set("verify_level", schemeLv);
            submitIdLog.set("check_level", engineLv);
            submitIdLog.set("create_date", currentDate);
            submitIdLog.set("next_date", nextDate);
            submitIdLog.set("invoice_type", entity);
        }
        // Returns the saved objects, whose primary keys the batch caller collects per page.
        return SaveServiceHelper.save(submitIdLogList.toArray(new DynamicObject[0]));
    }
}
