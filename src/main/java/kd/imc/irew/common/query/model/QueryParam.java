/*
 * Mutable bean that groups what one query needs: entity ids, field keys, filters on the data, and
 * filters that relate the entities to each other.
 */
package kd.imc.irew.common.query.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询参数：实体、字段、过滤条件与关联关系
 */
public class QueryParam {
    private List<String> entityIds;
    private List<String> fieldKeys;
    private List<QueryFilter> queryFilters;
    /**
     * Only this list starts out non-null, as an empty list that callers can add to directly; the
     * other three stay null until they are set, and the setter can still replace this one with
     * null.
     */
    private List<QueryFilter> relationFilters = new ArrayList<>();

    public List<String> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<String> entityIds) {
        this.entityIds = entityIds;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<QueryFilter> getQueryFilters() {
        return queryFilters;
    }

    public void setQueryFilters(List<QueryFilter> queryFilters) {
        this.queryFilters = queryFilters;
    }

    public List<QueryFilter> getRelationFilters() {
        return relationFilters;
    }

    public void setRelationFilters(List<QueryFilter> relationFilters) {
        this.relationFilters = relationFilters;
    }
}
