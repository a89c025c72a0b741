/* Stand-in for the host platform: the launcher that does the host's part (load data, set the request, call the module). */
package kd.bos.launcher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.Orm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.engine.impl.task.FalseInvoiceTask;
import kd.imc.irew.common.invoice.checknew.model.CheckParam;
import kd.imc.irew.common.license.LicenseFormPlugin;
import kd.imc.irew.common.license.LicenseListPlugin;
import kd.imc.irew.common.license.LicenseReportPlugin;
import kd.imc.irew.common.utils.AwsFpyService;
import kd.imc.irew.common.utils.DateUtils;
import kd.imc.irew.common.utils.InvoiceConvertUtils;
import stubs.cloud.InvoiceCloudServer;

/**
 * Usage: Host &lt;data.json&gt; &lt;tenant&gt; &lt;orgId&gt; &lt;command&gt;... Commands: open:form|list|report,
 * scheme:&lt;id&gt;, scheme:&lt;id&gt;:&lt;start|-&gt;:&lt;end|-&gt;, engine-test:&lt;id&gt;, false-query,
 * check:&lt;orgId&gt;:&lt;code&gt;:&lt;no&gt;:&lt;yyyyMMdd&gt;:&lt;amount&gt;:&lt;checkCode&gt;, show:&lt;entity&gt;.
 * Dates in the data file are yyyy-MM-dd[ HH:mm:ss], or today[+-N] / now[+-N] (days from now).
 */
public class Host {
    private static final Pattern RELATIVE = Pattern.compile("(today|now)([+-]\\d+)?");

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host <data.json> <tenant> <orgId> <command>...");
            System.exit(2);
        }
        RequestContext.set(new RequestContext(args[1], Long.parseLong(args[2])));
        InvoiceCloudServer cloud = load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])),
                StandardCharsets.UTF_8), Feature.OrderedField));
        try {
            for (int i = 3; i < args.length; i++) {
                System.out.println("> " + args[i]);
                run(args[i].split(":"));
                ThreadPools.awaitAll();
            }
        } finally {
            if (cloud != null) {
                cloud.stop();
            }
        }
    }

    /** Saves each entity's rows; a cloud section starts the invoice-cloud stand-in and points the config url at it. */
    public static InvoiceCloudServer load(JSONObject data) throws Exception {
        InvoiceCloudServer cloud = null;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if ("cloud".equals(entry.getKey())) {
                cloud = new InvoiceCloudServer((JSONObject) entry.getValue());
                cloud.start();
                DynamicObject url = BusinessDataServiceHelper.newDynamicObject("imc_config");
                url.set("type", "dim_imc_config_fpy");
                url.set("key", "url");
                url.set("value", cloud.url());
                SaveServiceHelper.save(new DynamicObject[] {url});
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (Object row : (JSONArray) entry.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entry.getKey());
                fill(obj, (JSONObject) row);
                rows.add(obj);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return cloud;
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> field : row.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(field.getKey());
            Object value = field.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection items = obj.getDynamicObjectCollection(field.getKey());
                for (Object item : (JSONArray) value) {
                    fill(items.addNew(), (JSONObject) item);
                }
                continue;
            }
            obj.set(field.getKey(), prop instanceof DateTimeProp ? relative(String.valueOf(value), value) : value);
        }
    }

    private static void run(String[] cmd) throws Exception {
        switch (cmd[0]) {
            case "open":
                AbstractFormPlugin plugin = "list".equals(cmd[1]) ? new LicenseListPlugin()
                        : "report".equals(cmd[1]) ? new LicenseReportPlugin() : new LicenseFormPlugin();
                PreOpenFormEventArgs e = new PreOpenFormEventArgs(new FormShowParameter());
                plugin.preOpenForm(e);
                System.out.println((e.isCancel() ? "cancelled: " + e.getCancelMessage() : "opened")
                        + " (isIgnoreLicense=" + e.getFormShowParameter().getCustomParam("isIgnoreLicense") + ")");
                break;
            case "scheme":
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(cmd[1], "irew_scheme");
                InvoiceAuditService service = InvoiceAuditService.getInstance(scheme.getString("check_type"));
                try {
                    if (cmd.length > 2) {
                        service.executeScheme(scheme, "0", date(cmd[2]), date(cmd[3]));
                    } else {
                        service.executeScheme(scheme);
                    }
                    System.out.println("scheme " + cmd[1] + " run");
                } catch (KDException ex) {
                    System.out.println("error " + ex.getErrorCode().getCode() + ": " + ex.getErrorCode().getMessage());
                }
                break;
            case "engine-test":
                DynamicObject engine = BusinessDataServiceHelper.loadSingle(cmd[1], "irew_engine");
                try {
                    System.out.println("rows: " + JSON.toJSONString(InvoiceAuditService.getInstance("4").queryInvoices(engine, true)));
                } catch (KDException ex) {
                    System.out.println("error " + ex.getErrorCode().getCode() + ": " + ex.getErrorCode().getMessage());
                } catch (IllegalArgumentException ex) {
                    System.out.println("refused: " + ex.getMessage());
                }
                break;
            case "false-query":
                new FalseInvoiceTask().run();
                System.out.println("false-invoice results queried");
                break;
            case "check":
                Map<String, Object> ext = new LinkedHashMap<>();
                ext.put("orgId", cmd[1]);
                CheckParam param = new CheckParam(cmd[2], cmd[3], Long.valueOf(InvoiceConvertUtils.checkInvoiceType(cmd[2], cmd[3])),
                        cmd[4], new BigDecimal(cmd[5]), cmd.length > 6 ? cmd[6] : "", ext);
                System.out.println(AwsFpyService.newInstance().postCheckInvoice("aws_check", param).toJSONString());
                break;
            case "show":
                for (Object id : Orm.ids(cmd[1], null, "id", 0)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType(cmd[1]));
                    System.out.println(JSON.toJSONString(plain(obj)));
                }
                break;
            default:
                System.out.println("unknown command " + cmd[0]);
        }
    }

    private static Date date(String text) {
        return "-".equals(text) ? null : (Date) relative(text, DateUtils.stringToDate(text));
    }

    /** today[+-N] / now[+-N] as a date, else the given value. */
    private static Object relative(String text, Object value) {
        Matcher relative = RELATIVE.matcher(text);
        if (!relative.matches()) {
            return value;
        }
        Date now = "today".equals(relative.group(1)) ? DateUtils.getToday() : new Date();
        return DateUtils.addDay(now, relative.group(2) == null ? 0 : Integer.parseInt(relative.group(2)));
    }

    /** The object as field to value, basedata by id, entries as lists. */
    private static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", obj.getPkValue());
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> items = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    items.add(plain(item));
                }
                value = items;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = DateUtils.format((Date) value);
            }
            if (value != null) {
                map.put(prop.getName(), value);
            }
        }
        return map;
    }
}
