/*
 * Immutable holder for the kind string that MetadataUtil.getEntityField reads from a header field.
 */
package kd.imc.irew.common.query.model;

/**
 * 实体字段及其类型
 */
public class EntityField {
    private final String fieldType;

    public EntityField(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }
}
