/*
 * Immutable description of one column as MetadataUtil builds it; each value is fixed at
 * construction and only read afterwards.
 */
package kd.imc.irew.common.query.model;

/**
 * 实体字段对应的表列；分录字段带分录标识
 */
public class Column {
    private final String entityKey;
    /**
     * Null for header columns; MetadataUtil passes the entry property name here for entry columns.
     */
    private final String entryKey;
    private final String fieldKey;
    private final String columnName;
    private final String tableName;
    /**
     * Holds the field's kind string, or LongProp for the id column.
     */
    private final String dataType;
    /**
     * Set only for base data properties, from their base entity id; null otherwise.
     */
    private final String baseEntityKey;

    public Column(String entityKey, String entryKey, String fieldKey, String columnName, String tableName,
                  String dataType, String baseEntityKey) {
        this.entityKey = entityKey;
        this.entryKey = entryKey;
        this.fieldKey = fieldKey;
        this.columnName = columnName;
        this.tableName = tableName;
        this.dataType = dataType;
        this.baseEntityKey = baseEntityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDataType() {
        return dataType;
    }

    public String getBaseEntityKey() {
        return baseEntityKey;
    }
}
