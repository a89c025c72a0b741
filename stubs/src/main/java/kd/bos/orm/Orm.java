/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/** The object-relational work behind the service helpers: flat queries, whole-object loads, saves, deletes. */
public final class Orm {
    private static final AtomicLong IDS = new AtomicLong(100_000_000_000L);
    /** Levels of basedata loaded as objects below a loaded object; deeper ones stay ids. */
    public static final int DEPTH = 2;

    private Orm() {
    }

    /** Resolves field names of one entity to SQL columns, joining one basedata hop where named. */
    private static final class Select {
        private final DynamicObjectType type;
        private final StringBuilder joins = new StringBuilder();
        private final Set<String> joined = new HashSet<>();
        private final List<Object> params = new ArrayList<>();

        Select(String entity) {
            this.type = EntityMetadataCache.getDataEntityType(entity);
        }

        String column(String field) {
            String f = field.trim();
            String col = column(type, "m", f);
            if (col != null) {
                return col;
            }
            int dot = f.indexOf('.');
            if (dot > 0 && type.getProperty(f.substring(0, dot)) instanceof BasedataProp) {
                BasedataProp base = (BasedataProp) type.getProperty(f.substring(0, dot));
                DynamicObjectType baseType = EntityMetadataCache.getDataEntityType(base.getBaseEntityId());
                String alias = "j_" + base.getName();
                if (joined.add(alias)) {
                    joins.append(" left join ").append(baseType.getTableName()).append(' ').append(alias)
                            .append(" on ").append(alias).append(".fid = m.").append(base.getColumn());
                }
                col = column(baseType, alias, f.substring(dot + 1));
                if (col != null) {
                    return col;
                }
            }
            throw new IllegalArgumentException("Unknown field " + f + " of " + type.getName());
        }

        private static String column(DynamicObjectType type, String alias, String f) {
            FieldProp prop = type.getProperty(f);
            if ("id".equals(f)) {
                return alias + ".fid";
            } else if (prop != null && !(prop instanceof EntryProp)) {
                return alias + "." + prop.getColumn();
            } else if (type.getCompanionOf(f) != null) {
                return alias + "." + type.getCompanionOf(f).getColumn();
            }
            return null;
        }

        String tail(QFilter[] filters, String orderBy, int top) {
            StringBuilder where = new StringBuilder();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " where " : " and ").append(filter.toSql(this::column, params));
                }
            }
            StringBuilder order = new StringBuilder();
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                for (String part : orderBy.split(",")) {
                    String[] words = part.trim().split("\\s+");
                    order.append(order.length() == 0 ? " order by " : ", ").append(column(words[0]));
                    order.append(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " desc" : "");
                }
            }
            return " from " + type.getTableName() + " m" + joins + where + order + (top > 0 ? " limit " + top : "");
        }
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Select select = new Select(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity, null, false);
        StringBuilder cols = new StringBuilder();
        for (String item : fields.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String alias = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            cols.append(cols.length() == 0 ? "" : ", ").append(select.column(parts[0]));
            rowType.getProperties().add(new TextProp(alias, null));
        }
        String sql = "select " + cols + select.tail(filters, orderBy, top);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] row : rows(sql, select.params)) {
            DynamicObject obj = result.addNew();
            for (int i = 0; i < row.length; i++) {
                obj.set(rowType.getProperties().get(i).getName(), row[i]);
            }
        }
        return result;
    }

    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Select select = new Select(entity);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : rows("select m.fid" + select.tail(filters, orderBy, top), select.params)) {
            ids.add(row[0]);
        }
        return ids;
    }

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        checkSelectors(type, selectors);
        return load(type, ids(entity, filters, null, 0).toArray(), DEPTH);
    }

    /** Selected names must exist, like the host's; the whole object is loaded all the same. */
    public static void checkSelectors(DynamicObjectType type, String selectors) {
        for (String name : selectors == null ? new String[0] : selectors.split(",")) {
            String n = name.trim();
            int dot = n.indexOf('.');
            FieldProp head = type.getProperty(dot > 0 ? n.substring(0, dot) : n);
            boolean known = n.isEmpty() || "id".equals(n) || type.getCompanionOf(n) != null || head != null && (dot < 0
                    || head instanceof BasedataProp || head instanceof EntryProp && known(((EntryProp) head).getItemType(), n.substring(dot + 1)));
            if (!known) {
                throw new IllegalArgumentException("Unknown field " + n + " of " + type.getName());
            }
        }
    }

    private static boolean known(DynamicObjectType type, String name) {
        return "id".equals(name) || "seq".equals(name) || type.getProperty(name) != null || type.getCompanionOf(name) != null;
    }

    public static DynamicObject[] load(DynamicObjectType type, Object[] pks, int depth) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            Long id = toLong(pk);
            List<Map<String, Object>> found = maps("select * from " + type.getTableName() + " where fid = ?", id);
            if (!found.isEmpty()) {
                list.add(build(type, found.get(0), depth));
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    private static DynamicObject build(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", row.get(type.getPkColumn()));
        if (type.isEntry()) {
            obj.set("seq", row.get("fseq"));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getItemType();
                DynamicObjectCollection items = obj.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> item : maps("select * from " + itemType.getTableName() + " where fid = ? order by fseq, fentryid", obj.getPkValue())) {
                    items.add(build(itemType, item, depth));
                }
                continue;
            }
            Object value = row.get(((FieldProp) p).getColumn());
            if (p instanceof BasedataProp && value != null && depth > 0) {
                DynamicObject[] base = load(EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()), new Object[] {value}, depth - 1);
                obj.set(p.getName(), base.length > 0 ? base[0] : value);
            } else {
                obj.set(p.getName(), value);
            }
        }
        return obj;
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        try (TXHandle h = TX.required()) {
            try {
                for (DynamicObject obj : objs) {
                    saveRow(obj, null, 0);
                }
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        return objs;
    }

    private static void saveRow(DynamicObject obj, Object parentId, int seq) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (obj.getPkValue() == null) {
            obj.set("id", IDS.incrementAndGet());
        }
        Object id = toLong(obj.getPkValue());
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                cols.add(((FieldProp) p).getColumn());
                values.add(toColumn((FieldProp) p, obj.get(p.getName())));
            }
        }
        if (type.isEntry()) {
            cols.add(0, "fid");
            values.add(0, parentId);
            cols.add(1, "fseq");
            values.add(1, obj.get("seq") != null ? Integer.valueOf(obj.get("seq").toString()) : seq);
        }
        boolean exists = !type.isEntry() && !maps("select fid from " + type.getTableName() + " where fid = ?", id).isEmpty();
        if (exists) {
            values.add(id);
            DB.execute(null, "update " + type.getTableName() + " set " + String.join(" = ?, ", cols) + " = ? where fid = ?", values.toArray());
        } else {
            cols.add(0, type.getPkColumn());
            values.add(0, id);
            DB.execute(null, "insert into " + type.getTableName() + " (" + String.join(", ", cols) + ") values ("
                    + "?, ".repeat(cols.size() - 1) + "?)", values.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DB.execute(null, "delete from " + ((EntryProp) p).getItemType().getTableName() + " where fid = ?", new Object[] {id});
                int i = 0;
                for (DynamicObject item : obj.getDynamicObjectCollection(p.getName())) {
                    saveRow(item, id, ++i);
                }
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = ids(entity, filters, null, 0);
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    DB.execute(null, "delete from " + ((EntryProp) p).getItemType().getTableName() + " where fid = ?", new Object[] {id});
                }
            }
            DB.execute(null, "delete from " + type.getTableName() + " where fid = ?", new Object[] {id});
        }
        return ids.size();
    }

    private static Object toColumn(FieldProp prop, Object v) {
        if (v == null || v instanceof String && ((String) v).trim().isEmpty() && !(prop instanceof TextProp)) {
            return null;
        }
        switch (prop.getKind()) {
            case "LongProp":
            case "BasedataProp":
                return v instanceof DynamicObject ? toLong(((DynamicObject) v).getPkValue()) : toLong(v);
            case "IntegerProp":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case "DecimalProp":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "BooleanProp":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "DateTimeProp":
                return v instanceof Date ? v : parseDate(v.toString());
            default:
                return v.toString();
        }
    }

    private static Date parseDate(String text) {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern, Locale.ROOT).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    private static Long toLong(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    private static List<Object[]> rows(String sql, List<Object> params) {
        return DB.query(null, sql, params.toArray(), rs -> {
            List<Object[]> list = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = value(rs.getObject(i + 1));
                }
                list.add(row);
            }
            return list;
        });
    }

    private static List<Map<String, Object>> maps(String sql, Object param) {
        return DB.query(null, sql, new Object[] {param}, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), value(rs.getObject(i)));
                }
                list.add(row);
            }
            return list;
        });
    }

    private static Object value(Object v) {
        return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
    }
}
