/*
 * Mutable holder with no logic of its own; both fields stay null until they are set.
 */
package kd.imc.irew.common.query.model;

import java.util.List;
import java.util.Map;

/**
 * 基础资料实体，及查询字段键对应要补查的基础资料属性
 */
public class BaseDataField {
    private String entityId;
    /**
     * The setter keeps the caller's map object itself, so later changes made to that map show up
     * here.
     */
    private Map<String, List<String>> baseFieldMap;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, List<String>> getBaseFieldMap() {
        return baseFieldMap;
    }

    public void setBaseFieldMap(Map<String, List<String>> baseFieldMap) {
        this.baseFieldMap = baseFieldMap;
    }
}
