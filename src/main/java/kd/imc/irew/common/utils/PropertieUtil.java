/*
 * Builds a comma-separated field list for an entity from its metadata, always starting with id.
 */
package kd.imc.irew.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 实体属性工具
 */
public class PropertieUtil {

    /**
     * 实体全部属性，逗号分隔；withEntry为true时含分录及其字段（分录.字段）
     */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntry) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder fields = new StringBuilder("id");
        // Example: header props number and date, plus entry items holding goods_name, give
        // id,number,date,items,items.goods_name when withEntry is true, and id,number,date when it
        // is false.
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                fields.append(',').append(prop.getName());
            } else if (withEntry) {
                fields.append(',').append(prop.getName());
                // Entry fields carry the entry name as a prefix and go only one level deep.
                for (IDataEntityProperty entryProp : ((EntryProp) prop).getItemType().getProperties()) {
                    fields.append(',').append(prop.getName()).append('.').append(entryProp.getName());
                }
            }
        }
        return fields.toString();
    }
}
