/*
 * Mutable index of one entity table that MetadataUtil fills; both maps are created here and handed
 * out live, so callers add to them directly.
 */
package kd.imc.irew.common.query.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 实体的表：列按“实体.字段”（分录为“实体.分录.字段”）索引，分录表按分录标识索引
 */
public class Table {
    private final String tableName;
    /**
     * LinkedHashMap keeps insertion order, so id comes first and the properties follow in metadata
     * order.
     */
    private final Map<String, Column> columnMap = new LinkedHashMap<>();
    private final Map<String, Table> subTableMap = new LinkedHashMap<>();

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Column> getColumnMap() {
        return columnMap;
    }

    public Map<String, Table> getSubTableMap() {
        return subTableMap;
    }
}
