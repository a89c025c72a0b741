/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/** Values by property name; a basedata holds its loaded object or an id, x_id reads or sets that id. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        FieldProp prop = type.getProperty(name);
        if (prop instanceof EntryProp) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(((EntryProp) prop).getItemType()));
        }
        if (prop != null || isBuiltIn(name)) {
            return values.get(name);
        }
        BasedataProp base = type.getCompanionOf(name);
        if (base != null) {
            Object value = values.get(base.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        int dot = name.indexOf(".");
        if (dot > 0 && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
            Object head = values.get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        BasedataProp base = type.getCompanionOf(name);
        if (type.getProperty(name) != null || isBuiltIn(name)) {
            values.put(name, value);
        } else if (base != null) {
            values.put(base.getName(), value);
        } else {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
    }

    private boolean isBuiltIn(String name) {
        return "id".equals(name) || (type.isEntry() && "seq".equals(name));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
