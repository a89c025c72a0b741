/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * Entity types from classpath files metadata/&lt;entity&gt;.json: field name to kind ("TextProp",
 * "BasedataProp:&lt;base entity&gt;", ...) or, for an entry, to the entry's own fields. Tables are
 * created on first use (keys starting with _ are notes): t_&lt;entity&gt; (fid, f&lt;field&gt;...), entries t_&lt;entity&gt;_&lt;entry&gt; (fentryid, fid, fseq, ...).
 */
public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::define);
    }

    /**
     * In this stub an entity type is built from the classpath file /metadata/<entity>.json, and
     * its tables are created on the first request for that entity. The platform instead reads
     * entity types from its published metadata and creates no tables when a type is read. Because
     * the statement is create table if not exists, a field added to the JSON later gets no column
     * in a table that already exists.
     */
    private static DynamicObjectType define(String entity) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata of entity " + entity);
            }
            JSONObject fields = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            DynamicObjectType type = build(entity, "t_" + entity, false, fields);
            try (Connection connection = DB.newConnection(); Statement st = connection.createStatement()) {
                createTable(st, type);
            }
            return type;
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Metadata of " + entity + ": " + e.getMessage(), e);
        }
    }

    private static DynamicObjectType build(String name, String table, boolean entry, JSONObject fields) {
        DynamicObjectType type = new DynamicObjectType(name, table, entry);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if (key.startsWith("_")) {
                continue;
            }
            String column = "f" + key;
            if (field.getValue() instanceof JSONObject) {
                type.getProperties().add(new EntryProp(key, build(key, table + "_" + key, true, (JSONObject) field.getValue())));
                continue;
            }
            String[] kind = field.getValue().toString().split(":");
            switch (kind[0]) {
                case "TextProp": type.getProperties().add(new TextProp(key, column)); break;
                case "LongProp": type.getProperties().add(new LongProp(key, column)); break;
                case "IntegerProp": type.getProperties().add(new IntegerProp(key, column)); break;
                case "DecimalProp": type.getProperties().add(new DecimalProp(key, column)); break;
                case "DateTimeProp": type.getProperties().add(new DateTimeProp(key, column)); break;
                case "BooleanProp": type.getProperties().add(new BooleanProp(key, column)); break;
                case "BasedataProp": type.getProperties().add(new BasedataProp(key, column, kind[1])); break;
                default: throw new IllegalArgumentException("Unknown kind " + kind[0] + " of " + name + "." + key);
            }
        }
        return type;
    }

    private static void createTable(Statement st, DynamicObjectType type) throws SQLException {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(type.getTableName())
                .append(type.isEntry() ? " (fentryid bigint primary key, fid bigint, fseq int" : " (fid bigint primary key");
        for (Object p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTable(st, ((EntryProp) p).getItemType());
            } else {
                sql.append(", ").append(((FieldProp) p).getColumn()).append(' ').append(sqlType((FieldProp) p));
            }
        }
        st.execute(sql.append(')').toString());
    }

    private static String sqlType(FieldProp prop) {
        switch (prop.getKind()) {
            case "LongProp":
            case "BasedataProp": return "bigint";
            case "IntegerProp": return "int";
            case "DecimalProp": return "decimal(23,2)";
            case "DateTimeProp": return "timestamp";
            case "BooleanProp": return "boolean";
            default: return "varchar";
        }
    }
}
