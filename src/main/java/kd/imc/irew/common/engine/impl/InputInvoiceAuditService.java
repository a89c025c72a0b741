/*
 * Runs warning schemes over input invoices and records what each engine flags. executeScheme
 * splits a scheme's engine entries into custom and system ones. Each custom engine runs against
 * its own joined query built by queryInvoices, then all system engines share one rim_invoice
 * query; last, the scheme and a run log with one item per engine are saved. For each engine,
 * flagged serials become irew_audit_result rows inside a transaction, and InvoiceUpdateService is
 * told which serials gained or lost a result. Serials from getHandledResultSerialNos are skipped
 * in every path, and the false-invoice engine is handed to a thread pool instead.
 */
package kd.imc.irew.common.engine.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.irew.common.constant.InputInvoiceTypeEnum;
import kd.imc.irew.common.constant.IrewConstant;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.engine.SysEngineEnum;
import kd.imc.irew.common.engine.impl.task.FalseInvoiceTask;
import kd.imc.irew.common.query.MetadataUtil;
import kd.imc.irew.common.query.QueryService;
import kd.imc.irew.common.query.model.Column;
import kd.imc.irew.common.query.model.QueryFilter;
import kd.imc.irew.common.query.model.QueryParam;
import kd.imc.irew.common.query.model.Table;
import kd.imc.irew.common.utils.DateUtils;
import kd.imc.irew.common.utils.RhinoUtil;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Audit service for input invoices, built on InvoiceAuditService, from which it takes
 * getDateRange, getHandledResultSerialNos and deleteUnHandleResult.
 */
public class InputInvoiceAuditService extends InvoiceAuditService {

    private static Log LOGGER = LogFactory.getLog(InputInvoiceAuditService.class);

    /**
     * Columns read from rim_invoice for system engines. Each row is passed whole to
     * InputSystemEnginVerifyService, and some of these columns are copied into each audit result.
     */
    private final static String MAIN_FIELDS = "id,serial_no,is_revise,check_status," +
            "saler_name,saler_tax_no,buyer_name,buyer_tax_no,original_state,company_seal,invoice_status," +
            "org_id,total_amount,total_tax_amount," +
            "invoice_no,invoice_code,invoice_type_id,expense_status,invoice_date,expense_time";

    /**
     * Runs every engine of one scheme over the audit window and saves the run log. Custom engines
     * run first, each on its own query and transaction; the system engines run after them on one
     * shared query. A null or empty scheme returns at once and writes nothing.
     */
    @Override
    public void executeScheme(DynamicObject schemeObject, String operateType, Date startDate, Date endDate) {
        if (ObjectUtils.isEmpty(schemeObject)) {
            return;
        }

        LOGGER.info("开始执行方案:{},{}", schemeObject.getString("name"), operateType);

        String dateRange = schemeObject.getString("date_range");
        // The log's org falls back to the request's org and is replaced by the scheme's createorg
        // when one is set.
        long createorg = RequestContext.get().getOrgId();
        DynamicObject createorgObj = schemeObject.getDynamicObject("createorg");
        if (!ObjectUtils.isEmpty(createorgObj)) {
            createorg = createorgObj.getLong("id");
        }
        // Orgs the scheme applies to, taken from the id of each multi-select entry's fbasedataid;
        // it becomes the org limit of every query below, and stays empty when the scheme lists
        // none.
        DynamicObjectCollection mulUseOrg = schemeObject.getDynamicObjectCollection("mul_use_org");
        List<Long> useOrgList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(mulUseOrg)) {
            for (DynamicObject dynamicObject : mulUseOrg) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                useOrgList.add(fbasedataid.getLong("id"));
            }
        }

        // The run log is built up as the engines run and saved only at the end. Each engine
        // appends its own item to schemeExecuteItems.
        DynamicObject schemeExecuteLog = BusinessDataServiceHelper
                .newDynamicObject("irew_scheme_log");
        schemeExecuteLog.set("org", createorg);
        schemeExecuteLog.set("warning_scheme", schemeObject.getPkValue());
        schemeExecuteLog.set("warning_scheme_name", schemeObject.get("name"));
        schemeExecuteLog.set("check_type", schemeObject.get("check_type"));
        DynamicObjectCollection schemeExecuteItems = schemeExecuteLog
                .getDynamicObjectCollection("items");

        // The window's start is inclusive and its end exclusive, since every query below filters
        // createtime with ">=" start and "<" end.
        Pair<Date, Date> datePair = getDateRange(dateRange, operateType, startDate, endDate);
        Date startAuditDate = datePair.getLeft();
        Date endAuditDate = datePair.getRight();

        DynamicObjectCollection engineEntrys = schemeObject.getDynamicObjectCollection("engine_entry");
        List<DynamicObject> customEngines = Lists.newArrayList();
        List<DynamicObject> systemEngines = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(engineEntrys)) {
            for (DynamicObject engineEntry : engineEntrys) {
                // An engine source of "1" marks a system engine; any other value, null included,
                // sends the entry down the custom path.
                if ("1".equals(engineEntry.getString("engine.source"))) {
                    systemEngines.add(engineEntry);
                } else {
                    customEngines.add(engineEntry);
                }
            }
        }

        if (!CollectionUtils.isEmpty(customEngines)) {
            for (DynamicObject engineEntry : customEngines) {
                // Each custom engine runs its own query and commits or rolls back on its own, so
                // one engine's failure does not undo another's results.
                checkCustomEngineEntry(engineEntry, useOrgList, schemeExecuteItems, schemeObject.getPkValue(),
                        startAuditDate, endAuditDate);
            }
        }

        if (!CollectionUtils.isEmpty(systemEngines)) {
            // All system engines are checked in one call so they share a single invoice query and
            // a merged update of result serials.
            checkSystemEngineEntrys(systemEngines, useOrgList, schemeExecuteItems, schemeObject.getPkValue(),
                    startAuditDate, endAuditDate);
        }

        // 更新头信息
        if (IrewConstant.COMBO_YES.equals(operateType)) {
            // The last execution time moves only when operateType is COMBO_YES; modifytime is
            // refreshed on every run.
            schemeObject.set("last_excute_time", new Date());
        }
        schemeObject.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{schemeObject});

        schemeExecuteLog.set("operate_type", operateType);
        schemeExecuteLog.set("audit_start_date", startAuditDate);
        // The window end is exclusive, so the log stores the last day covered. For example, an end
        // of the 11th is logged as the 10th.
        schemeExecuteLog.set("audit_end_date", DateUtils.addDay(endAuditDate, -1));
        SaveServiceHelper.save(new DynamicObject[]{schemeExecuteLog});
    }

    /**
     * Queries rim_invoice once for every system engine of the scheme and then checks that list
     * with each engine. Each engine adds its cleared and flagged serials to two shared sets, which
     * are sent to InvoiceUpdateService only after every engine has run.
     */
    private void checkSystemEngineEntrys(List<DynamicObject> engineEntrys, List<Long> useOrgList,
                                         DynamicObjectCollection schemeExecuteItems, Object schemeId,
                                         Date startAuditDate, Date endAuditDate) {
        // Limits rows to delete = "1" and to the scheme's orgs. The createtime bounds are added
        // only when a date is given, so a null start or end leaves that side open.
        QFilter filter = new QFilter("delete", "=", "1").and("org_id", "in", useOrgList);
        if (startAuditDate != null) {
            filter.and("createtime", ">=", startAuditDate);
        }
        if (endAuditDate != null) {
            filter.and("createtime", "<", endAuditDate);
        }
        // Adds the scheme's own conditions to the same filter; that method changes the filter in
        // place.
        getSchemeCondition(schemeId, filter);

        Set<String> numbers = engineEntrys.stream().map(s -> s.getString("engine.number")).collect(
                Collectors.toSet());
        // When SysEngineEnum.needCheckTypeNums accepts the chosen engine numbers, the query is
        // narrowed to the types from InputInvoiceTypeEnum.needCheckTypes(); it then applies to
        // every system engine in this run.
        if (SysEngineEnum.needCheckTypeNums(numbers)) {
            filter.and("invoice_type_id", "in", InputInvoiceTypeEnum.needCheckTypes());
        }

        DynamicObjectCollection invoiceList = QueryServiceHelper.query("rim_invoice", MAIN_FIELDS, filter.toArray());

        Set<String> mainDelSerialNos = Sets.newHashSet();
        Set<String> mainAddSerialNos = Sets.newHashSet();
        for (DynamicObject engineEntry : engineEntrys) {
            checkSystemEngineEntry(engineEntry, schemeExecuteItems, schemeId, invoiceList, mainDelSerialNos,
                    mainAddSerialNos);
        }

        // A serial that one engine cleared but another flagged keeps its result. For example, if
        // engine A flags S1 and engine B passes it, both sets hold S1; the removal leaves delete
        // empty, so only addResult gets S1.
        mainDelSerialNos.removeAll(mainAddSerialNos);
        InvoiceUpdateService.delResult(new ArrayList<>(mainDelSerialNos));
        InvoiceUpdateService.addResult(new ArrayList<>(mainAddSerialNos));
    }

    /**
     * Turns the scheme's condition rows into rim_invoice filters and ANDs each one onto the given
     * filter. With no scheme id or no condition rows the filter is left as it was.
     */
    private void getSchemeCondition(Object schemeId, QFilter filter) {
        if (schemeId != null) {
            // 方案的自定义条件
            DynamicObject schemeCondition = BusinessDataServiceHelper
                    .loadSingleFromCache(schemeId, "irew_scheme",
                            "condition_entity, "
                                    + "condition_entity.condition_key,condition_entity.condition,"
                                    + "condition_entity.condition_val,condition_entity.condition_val_hide");
            // Each condition row holds a field key, an operator record whose number is the
            // operator, and the raw text in condition_val_hide.
            DynamicObjectCollection conditionColl = schemeCondition.getDynamicObjectCollection("condition_entity");
            if (!CollectionUtils.isEmpty(conditionColl)) {
                QueryService qs = new QueryService();
                Map<String, Table> tableMap = new LinkedHashMap<>(8);
                // The table map holds only rim_invoice, so every condition key is looked up as a
                // column of that entity.
                Table table = MetadataUtil.getTable("rim_invoice");
                tableMap.put("rim_invoice", table);
                for (DynamicObject condition : conditionColl) {
                    DynamicObject queryCondition = condition.getDynamicObject("condition");
                    String cp;
                    if (!ObjectUtils.isEmpty(queryCondition)) {
                        cp = queryCondition.getString("number");
                    } else {
                        // A row with no operator record compares with "=".
                        cp = "=";
                    }
                    String field = condition.getString("condition_key");
                    String valHide = condition.getString("condition_val_hide");

                    // The column's data type drives both value parsing and the operator rewrites
                    // below.
                    Column column = qs.getColumn("rim_invoice", field, tableMap);
                    Object value = valHide;
                    String type = QueryService.getColumnType(column.getDataType());
                    // A blank raw value is passed on unparsed as the filter value.
                    if (StringUtils.isNotBlank(valHide)) {
                        // For "in" and "not in" the text is split on commas and each piece parsed
                        // on its own. For example, "3,5" on a numeric column gives a list of two
                        // typed values.
                        if (cp.equals("in") || cp.equals("not in")) {
                            String[] values = valHide.split(",");
                            if (values != null) {
                                List<Object> valueList = com.google.common.collect.Lists
                                        .newArrayListWithExpectedSize(values.length);
                                for (String strValue : values) {
                                    valueList.add(qs.createObjectByType(strValue, column.getDataType()));
                                }
                                value = valueList;
                            }
                        } else {
                            value = qs.createObjectByType(valHide, column.getDataType());
                        }
                    }

                    // 不同类型的操作符转换
                    if (StringUtils.equals(type, "Date")) {
                        // Date equality becomes a range: from the parsed value up to, but not
                        // including, the bound that QueryService.createDateParam derives from the
                        // raw text with "end". Other date operators fall through to the plain
                        // filter.
                        if (cp.equals("=")) {
                            filter.and(new QFilter(field, ">=", value));
                            filter.and(new QFilter(field, "<", QueryService.createDateParam(valHide, "end")));
                            continue;
                        }

                    } else if (StringUtils.equals(type, "Number")) {
                        // On numeric columns "like" and "not like" become "in" and "not in". The
                        // value was already parsed as a single value, because the operator was
                        // still "like" when the value was built.
                        if (cp.equals("like")) {
                            cp = "in";
                        } else if (cp.equals("not like")) {
                            cp = "not in";
                        }

                    } else {
                        // On other column types the null tests also treat a single space as empty;
                        // each builds its own grouped filter and skips the plain filter at the
                        // end.
                        if (cp.equals("is not null")) {
                            // Matches a field that is neither null nor a single space, the reverse
                            // of is null below.
                            QFilter notNullFilter = new QFilter(field, cp, value);
                            notNullFilter.and(new QFilter(field, "!=", " "));
                            filter.and(notNullFilter);
                            continue;
                        } else if (cp.equals("is null")) {
                            QFilter nullFilter = new QFilter(field, cp, value);
                            // Is null also accepts a single space, joined with OR so the pair is
                            // ANDed onto the main filter as one group.
                            nullFilter.or(new QFilter(field, "=", " "));
                            filter.and(nullFilter);
                            continue;
                        }
                    }

                    // Like operators that reach here match anywhere in the text. For example, abc
                    // becomes %abc%.
                    if (cp.equals("like") || cp.equals("not like")) {
                        value = "%" + value + "%";
                    }

                    filter.and(new QFilter(field, cp, value));
                }
            }
        }
    }

    /**
     * Checks the shared invoice list with one system engine and writes its audit results in a
     * transaction, then records a log item. Flagged and cleared serials go into the caller's sets,
     * not straight to InvoiceUpdateService. An empty invoice list skips all checks and logs a
     * successful item.
     */
    private void checkSystemEngineEntry(DynamicObject engineEntry, DynamicObjectCollection schemeExecuteItems,
                                        Object schemeId, DynamicObjectCollection invoiceList,
                                        Set<String> mainDelSerialNos, Set<String> mainAddSerialNos) {
        // 验证级别
        String verifyLevel = engineEntry.getString("chek_level");
        // 获取引擎
        DynamicObject engineObj = engineEntry.getDynamicObject("engine");
        LOGGER.info("执行系统预设引擎:{}", engineObj.get("name"));
        // Reloads the full engine record, because the entry's reference is used here only for its
        // id, name and number.
        DynamicObject engine = BusinessDataServiceHelper.loadSingle(engineObj.get("id"),
                EntityMetadataCache.getDataEntityType("irew_engine"));

        boolean executeResult = true;
        // The item is added before the work so its start time comes first; it is filled in by
        // every exit path.
        DynamicObject item = schemeExecuteItems.addNew();
        item.set("start_time", new Date());

        if (!CollectionUtils.isEmpty(invoiceList)) {
            // Serials from getHandledResultSerialNos for this engine and scheme are left out of
            // both the check and the result updates.
            Set<String> handledSerialNos = getHandledResultSerialNos(engine.getPkValue(), schemeId);

            // The false-invoice engine runs once on the thread pool and the method returns early,
            // once its log item is filled like the others. Its serials never enter the main delete
            // or add sets.
            if (StringUtils.equals(engineObj.getString("number"), SysEngineEnum.FALSEINVOICE.getEngineCode())) {
                LOGGER.info("执行【虚开发票引擎】");
                // Only unhandled invoices are handed to FalseInvoiceTask. Its item is marked
                // successful as soon as the task is submitted, before the task itself runs.
                List<DynamicObject> falseList = invoiceList.stream()
                        .filter(v -> !handledSerialNos.contains(v.getString("serial_no")))
                        .collect(Collectors.toList());
                ThreadPools.executeOnce("kd.imc.irew.common.engine.impl.InputInvoiceAuditService",
                        new FalseInvoiceTask(engine.getPkValue(), engine.getString("checkresult"),
                                verifyLevel, schemeId, falseList));
                item.set("end_time", new Date());
                item.set("seq", schemeExecuteItems.size());
                item.set("execute_result", executeResult);
                item.set("customize_engine", engine.getPkValue());
                item.set("customize_engine_name", engine.get("name"));
                return;
            }

            // Deleting old results and saving new ones share one transaction; on any exception it
            // is marked for rollback and the item records failure.
            try (TXHandle h = TX.required()) {
                try {
                    Set<String> existSerialNos = Sets.newHashSet();
                    List<DynamicObject> auditResultObjs = Lists.newArrayList();
                    Set<String> invoiceSerialNos = Sets.newHashSet();
                    for (DynamicObject invoiceData : invoiceList) {
                        Long dataOrgId = invoiceData.getLong("org_id");
                        String serialNo = invoiceData.getString("serial_no");
                        if (handledSerialNos.contains(serialNo)) {
                            continue;
                        }
                        // Every checked serial is collected, flagged or not, so earlier results
                        // for all of them go through deleteUnHandleResult.
                        invoiceSerialNos.add(serialNo);
                        boolean analysisResult = InputSystemEnginVerifyService
                                .verifySystemEngin(invoiceData, engineObj.getString("number"));
                        LOGGER.info("引擎:{} 校验结果:{},{}", engine.get("name"), serialNo, analysisResult);
                        // The set's add call keeps duplicate rows from creating two results. For
                        // example, serial S1 listed twice and flagged twice gives one audit
                        // result.
                        if (analysisResult && existSerialNos.add(serialNo)) {
                            DynamicObject auditResult = BusinessDataServiceHelper
                                    .newDynamicObject("irew_audit_result");
                            auditResult.set("org_id", dataOrgId);
                            auditResult.set("customize_engine_id", engine.getPkValue());
                            auditResult.set("warning_scheme_id", schemeId);
                            auditResult.set("serial_no", serialNo);
                            auditResult.set("verify_level", verifyLevel);
                            // New results start unhandled, with bill status "A"; the display
                            // columns are copied from the queried invoice row.
                            auditResult.set("handle_status", IrewConstant.COMBO_NO);
                            auditResult.set("billstatus", "A");
                            auditResult.set("invoice_type_id", invoiceData.get("invoice_type_id"));
                            auditResult.set("saler_name", invoiceData.get("saler_name"));
                            auditResult.set("invoice_no", invoiceData.get("invoice_no"));
                            auditResult.set("total_amount", invoiceData.get("total_amount"));
                            auditResult.set("total_tax_amount", invoiceData.get("total_tax_amount"));
                            auditResultObjs.add(auditResult);
                        }
                    }
                    if (!CollectionUtils.isEmpty(invoiceSerialNos)) {
                        // deleteUnHandleResult runs before the save, so it acts on the results
                        // from earlier runs and not on the rows saved next.
                        deleteUnHandleResult(engine.getPkValue(), schemeId, invoiceSerialNos);
                    }
                    if (!CollectionUtils.isEmpty(auditResultObjs)) {
                        SaveServiceHelper.save(auditResultObjs.toArray(new DynamicObject[0]));
                    }
                    // This leaves the cleared serials, those checked but not flagged. The shared
                    // sets are fed only after the save succeeds, so an exception leaves them
                    // untouched.
                    invoiceSerialNos.removeAll(existSerialNos);
                    mainDelSerialNos.addAll(invoiceSerialNos);
                    mainAddSerialNos.addAll(existSerialNos);
                } catch (Exception e) {
                    executeResult = false;
                    LOGGER.error("执行引擎校验报错:" + engine.get("name") + engine.get("number"), e);
                    h.markRollback();
                }
            }
        }

        item.set("end_time", new Date());
        // seq is the list size after addNew, which is this item's 1-based position. For example,
        // the third engine's item gets seq 3.
        item.set("seq", schemeExecuteItems.size());
        item.set("execute_result", executeResult);
        item.set("customize_engine", engine.getPkValue());
        item.set("customize_engine_name", engine.get("name"));
    }

    /**
     * Runs one custom engine: queryInvoices fetches its joined rows, each row is checked with the
     * engine's expressions, and the results are saved in a transaction. Unlike the system path, it
     * calls InvoiceUpdateService itself for this engine alone.
     */
    private void checkCustomEngineEntry(DynamicObject engineEntry, List<Long> useOrgList,
                                        DynamicObjectCollection schemeExecuteItems, Object schemeId,
                                        Date startAuditDate, Date endAuditDate) {
        // 验证级别
        String verifyLevel = engineEntry.getString("chek_level");
        // 获取引擎
        DynamicObject engineObj = engineEntry.getDynamicObject("engine");
        LOGGER.info("执行自定义引擎:{}", engineObj.get("name"));
        DynamicObject engine = BusinessDataServiceHelper.loadSingle(engineObj.get("id"),
                EntityMetadataCache.getDataEntityType("irew_engine"));

        boolean executeResult = true;
        DynamicObject item = schemeExecuteItems.addNew();
        item.set("start_time", new Date());

        // The outer catch covers query failures, which involve no transaction; the inner one
        // covers checking and saving and rolls back.
        try {
            // 执行引擎，获取结果
            List<Map<String, Object>> invoices = queryInvoices(schemeId, engine, useOrgList, startAuditDate,
                    endAuditDate, false);
            LOGGER.info("查询发票结果:{}", JSON.toJSONString(invoices));
            if (!CollectionUtils.isEmpty(invoices)) {
                try (TXHandle h = TX.required()) {
                    try {
                        DynamicObject basedatafield = engine.getDynamicObject("basedatafield");
                        // Row maps are keyed "entity.field", so the main entity's number gives the
                        // keys for org and serial_no that queryInvoices always selects.
                        String mainEntity = basedatafield.getString("number");
                        DynamicObjectCollection sourceDetailEntry = engine
                                .getDynamicObjectCollection("source_detail_entry");
                        Set<String> handledSerialNos = getHandledResultSerialNos(engine.getPkValue(), schemeId);
                        Set<String> existSerialNos = Sets.newHashSet();
                        List<DynamicObject> auditResultObjs = Lists.newArrayList();
                        Set<String> invoiceSerialNos = Sets.newHashSet();
                        for (Map<String, Object> invoiceData : invoices) {
                            // The casts expect the query to return org as a Long and serial_no as
                            // a String.
                            Long dataOrgId = (Long) invoiceData.get(mainEntity + ".org");
                            String serialNo = (String) invoiceData.get(mainEntity + ".serial_no");
                            if (handledSerialNos.contains(serialNo)) {
                                continue;
                            }
                            invoiceSerialNos.add(serialNo);
                            // RhinoUtil.analysisExpression checks the row against the engine's
                            // source detail expressions; true flags the invoice.
                            boolean analysisResult = RhinoUtil.analysisExpression(invoiceData, sourceDetailEntry);
                            LOGGER.info("引擎:{} 校验结果:{},{}", engine.get("name"), serialNo, analysisResult);
                            if (analysisResult && existSerialNos.add(serialNo)) {
                                DynamicObject auditResult = BusinessDataServiceHelper
                                        .newDynamicObject("irew_audit_result");
                                auditResult.set("org_id", dataOrgId);
                                auditResult.set("customize_engine_id", engine.getPkValue());
                                auditResult.set("warning_scheme_id", schemeId);
                                auditResult.set("serial_no", serialNo);
                                auditResult.set("verify_level", verifyLevel);
                                auditResult.set("handle_status", IrewConstant.COMBO_NO);
                                auditResult.set("billstatus", "A");
                                // Custom rows may not carry the display columns, so for each
                                // flagged serial they are read from rim_invoice by serial number.
                                // When no invoice matches, those fields stay unset.
                                DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice",
                                        "id,invoice_type_id,invoice_no,saler_name,total_amount,total_tax_amount",
                                        new QFilter[]{new QFilter("serial_no", "=", serialNo)});
                                if (!ObjectUtils.isEmpty(mainInvoice)) {
                                    auditResult.set("invoice_type_id", mainInvoice.get("invoice_type_id"));
                                    auditResult.set("saler_name", mainInvoice.get("saler_name"));
                                    auditResult.set("invoice_no", mainInvoice.get("invoice_no"));
                                    auditResult.set("total_amount", mainInvoice.get("total_amount"));
                                    auditResult.set("total_tax_amount", mainInvoice.get("total_tax_amount"));
                                }
                                auditResultObjs.add(auditResult);
                            }
                        }
                        if (!CollectionUtils.isEmpty(invoiceSerialNos)) {
                            deleteUnHandleResult(engine.getPkValue(), schemeId, invoiceSerialNos);
                        }
                        if (!CollectionUtils.isEmpty(auditResultObjs)) {
                            SaveServiceHelper.save(auditResultObjs.toArray(new DynamicObject[0]));
                        }
                        // Cleared serials here are sent straight to InvoiceUpdateService for this
                        // engine alone, inside its transaction; there is no cross-engine merge as
                        // with system engines.
                        invoiceSerialNos.removeAll(existSerialNos);
                        InvoiceUpdateService.delResult(new ArrayList<>(invoiceSerialNos));
                        InvoiceUpdateService.addResult(new ArrayList<>(existSerialNos));
                    } catch (Exception e) {
                        executeResult = false;
                        LOGGER.error("执行引擎校验报错:" + engine.get("name") + engine.get("number"), e);
                        h.markRollback();
                    }
                }
            }
        } catch (Exception e) {
            executeResult = false;
            LOGGER.error("执行引擎查询报错:" + engine.get("name") + engine.get("number"), e);
        }

        item.set("end_time", new Date());
        // seq is this item's 1-based position in the log, as with system engines.
        item.set("seq", schemeExecuteItems.size());
        item.set("execute_result", executeResult);
        item.set("customize_engine", engine.getPkValue());
        item.set("customize_engine_name", engine.get("name"));
    }

    /**
     * Test entry point: no scheme, so scheme conditions are skipped. The only org is the request's
     * org, and createtime runs from the start of today to the start of tomorrow.
     */
    @Override
    public List<Map<String, Object>> queryInvoices(DynamicObject engineObject, boolean isTest) {
        List<Long> useOrgList = Lists.newArrayList();
        useOrgList.add(RequestContext.get().getOrgId());
        // No scheme is passed, so scheme conditions are skipped. Orgs are limited to the request's
        // org, and createtime is limited to today, from its start to the start of tomorrow.
        return queryInvoices(null, engineObject, useOrgList, DateUtils.getToday(), DateUtils.getTomorrow(), isTest);
    }

    /**
     * Builds a QueryParam from the engine's setup (main entity, joined source entities, selected
     * fields, fixed conditions) plus the scheme's conditions, orgs, date window and delete = "1",
     * then runs it with QueryService. A null or empty engine gives an empty list.
     */
    @Override
    public List<Map<String, Object>> queryInvoices(Object schemeId, DynamicObject engineObject,
                                                   List<Long> useOrgList, Date startAuditDate,
                                                   Date endAuditDate, boolean isTest) {
        if (ObjectUtils.isEmpty(engineObject)) {
            return Lists.newArrayList();
        }

        QueryParam param = new QueryParam();

        // 1-查询的实体
        Set<String> entityIds = new LinkedHashSet<>(8);
        // 2-查询的字段
        Set<String> fieldKeys = Sets.newHashSet();
        // 3-查询的过滤条件
        List<QueryFilter> queryFilters = Lists.newArrayList();
        // 4-关联关系
        List<QueryFilter> relationFilters = Lists.newArrayList();

        DynamicObject basedatafield = engineObject.getDynamicObject("basedatafield");
        String mainEntity = basedatafield.getString("number");

        // 1-主实体
        entityIds.add(mainEntity);
        // Serial number and org of the main entity are always selected, since
        // checkCustomEngineEntry reads both from every row.
        fieldKeys.add(mainEntity + ".serial_no");
        fieldKeys.add(mainEntity + ".org");

        // 1-1-辅助实体
        DynamicObjectCollection sourceentity = engineObject.getDynamicObjectCollection("sourceentity");
        if (!CollectionUtils.isEmpty(sourceentity)) {
            sourceentity.forEach(s -> {
                entityIds.add(s.getString("source_code"));
            });
            // 4-关联关系
            DynamicObjectCollection relationentity = engineObject.getDynamicObjectCollection("relationentity");
            if (!CollectionUtils.isEmpty(relationentity)) {
                for (DynamicObject condition : relationentity) {
                    QueryFilter queryFilter = new QueryFilter();
                    String leftEntity = condition.getString("main_entity");
                    String leftField = condition.getString("main_entity_field");
                    queryFilter.setLeftEntity(leftEntity);
                    // Field names drop their "entity." prefix. For example,
                    // "rim_invoice.serial_no" under entity rim_invoice becomes "serial_no".
                    queryFilter.setLeftField(leftField.replace(leftEntity + ".", ""));
                    String rightEntity = condition.getString("source_entity");
                    String rightField = condition.getString("source_entity_field");
                    queryFilter.setCp(condition.getString("relation_condition"));
                    queryFilter.setRightEntity(rightEntity);
                    queryFilter.setRightField(rightField.replace(rightEntity + ".", ""));
                    relationFilters.add(queryFilter);
                }
                // Relation filters are set only when a source entity and relation rows exist; the
                // scheme join below may add to or set the same list.
                param.setRelationFilters(relationFilters);
            }
        }

        // 2-会在审核结算聚合查询的字段信息
        DynamicObjectCollection queryfieldentity = engineObject.getDynamicObjectCollection("queryfieldentity");
        if (!CollectionUtils.isEmpty(queryfieldentity)) {
            for (DynamicObject fieldObj : queryfieldentity) {
                String queryEntity = fieldObj.getString("query_entity");
                String queryField = fieldObj.getString("query_field");
                // Each configured output field is selected as "entity.field", the key format the
                // returned row maps use.
                fieldKeys.add(queryEntity + "." + queryField);
            }
        }

        // 3-1 固定过滤条件
        DynamicObjectCollection fixedConditionList = engineObject.getDynamicObjectCollection("queryconfigentity");
        if (!CollectionUtils.isEmpty(fixedConditionList)) {
            for (DynamicObject fixedCondition : fixedConditionList) {
                QueryFilter queryFilter = new QueryFilter();
                String leftEntity = fixedCondition.getString("condition_entity");
                String leftField = fixedCondition.getString("entity_filed");
                queryFilter.setLeftEntity(leftEntity);
                queryFilter.setLeftField(leftField.replace(leftEntity + ".", ""));
                DynamicObject queryCondition = fixedCondition.getDynamicObject("conditionbasedata");
                if (!ObjectUtils.isEmpty(queryCondition)) {
                    queryFilter.setCp(queryCondition.getString("number"));
                } else {
                    // A fixed condition with no operator record compares with "="; its right side
                    // is the raw text from condition_val_hide.
                    queryFilter.setCp("=");
                }
                queryFilter.setRightValue(fixedCondition.getString("condition_val_hide"));
                queryFilters.add(queryFilter);
            }
        }

        // 3-2-方案的自定义条件
        if (schemeId != null) {
            DynamicObject schemeCondition = BusinessDataServiceHelper
                    .loadSingleFromCache(schemeId, "irew_scheme", "condition_entity, "
                                    + "condition_entity.condition_key,condition_entity.condition,"
                                    + "condition_entity.condition_val,condition_entity.condition_val_hide");
            DynamicObjectCollection conditionColl = schemeCondition.getDynamicObjectCollection("condition_entity");
            if (!CollectionUtils.isEmpty(conditionColl)) {
                // Scheme conditions always refer to rim_invoice. If it is not yet among the
                // entities, it is added and joined to the main entity on serial_no. When the main
                // entity is rim_invoice, add returns false and no join is made.
                if (entityIds.add("rim_invoice")) {
                    QueryFilter queryFilter = new QueryFilter();
                    queryFilter.setLeftEntity("rim_invoice");
                    queryFilter.setLeftField("serial_no");
                    queryFilter.setCp("=");
                    queryFilter.setRightEntity(mainEntity);
                    queryFilter.setRightField("serial_no");
                    relationFilters.add(queryFilter);
                    param.setRelationFilters(relationFilters);
                }
                for (DynamicObject condition : conditionColl) {
                    QueryFilter queryFilter = new QueryFilter();
                    String leftField = condition.getString("condition_key");
                    queryFilter.setLeftEntity("rim_invoice");
                    queryFilter.setLeftField(leftField);
                    DynamicObject queryCondition = condition.getDynamicObject("condition");
                    if (!ObjectUtils.isEmpty(queryCondition)) {
                        queryFilter.setCp(queryCondition.getString("number"));
                    } else {
                        queryFilter.setCp("=");
                    }
                    // Unlike getSchemeCondition, scheme values are passed here as raw text with
                    // the operator unchanged, leaving any parsing to QueryService.
                    queryFilter.setRightValue(condition.getString("condition_val_hide"));
                    queryFilters.add(queryFilter);
                }
            }
        }

        if (!CollectionUtils.isEmpty(useOrgList)) {
            QueryFilter orgFilter = new QueryFilter();
            orgFilter.setLeftEntity(mainEntity);
            orgFilter.setLeftField("org");
            orgFilter.setCp("in");
            // Orgs are passed as one comma-joined string. For example, orgs 101 and 102 become
            // "101,102" with operator "in".
            String orgStrList = useOrgList.stream().map(String::valueOf)
                    .collect(Collectors.joining(","));
            orgFilter.setRightValue(orgStrList);
            queryFilters.add(orgFilter);
        }

        if (startAuditDate != null) {
            QueryFilter startFilter = new QueryFilter();
            startFilter.setLeftEntity(mainEntity);
            startFilter.setLeftField("createtime");
            startFilter.setCp(">=");
            // Both createtime bounds are applied to the main entity as text formatted by
            // DateUtils.format, start inclusive and end exclusive; a null date adds no bound.
            startFilter.setRightValue(DateUtils.format(startAuditDate));
            queryFilters.add(startFilter);
        }
        if (endAuditDate != null) {
            QueryFilter endFilter = new QueryFilter();
            endFilter.setLeftEntity(mainEntity);
            endFilter.setLeftField("createtime");
            endFilter.setCp("<");
            endFilter.setRightValue(DateUtils.format(endAuditDate));
            queryFilters.add(endFilter);
        }

        // Applied to every query, matching the delete = "1" limit used by the system-engine query.
        QueryFilter deleteFilter = new QueryFilter();
        deleteFilter.setLeftEntity(mainEntity);
        deleteFilter.setLeftField("delete");
        deleteFilter.setCp("=");
        deleteFilter.setRightValue("1");
        queryFilters.add(deleteFilter);

        // The entity order follows insertion: the main entity first, then the source entities,
        // then rim_invoice if it was added. The field set's order is not fixed.
        param.setEntityIds(new ArrayList<>(entityIds));
        param.setFieldKeys(new ArrayList<>(fieldKeys));
        param.setQueryFilters(queryFilters);

        QueryService queryService = new QueryService();
        return queryService.query(param, isTest);
    }
}
