/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** A condition on a field, with and/or groups nested under it. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** SQL for this filter; column maps a field name to its SQL column, params collects the values. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(condition(column.apply(property), params));
        for (Object[] part : nested) {
            sql.append(' ').append(part[0]).append(' ').append(((QFilter) part[1]).toSql(column, params));
        }
        return sql.append(')').toString();
    }

    private String condition(String col, List<Object> params) {
        switch (cp) {
            case "is null":
            case "is not null":
                return col + " " + cp;
            case "in":
            case "not in":
                List<Object> values = values();
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    marks.append(marks.length() == 0 ? "?" : ",?");
                    params.add(v);
                }
                return col + " " + cp + " (" + marks + ")";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                params.add(value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()) : value);
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                // Only the compare types listed above are handled in this stub, and any other,
                // such as the platform's full-text ftlike, throws IllegalArgumentException.
                throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
