/*
 * Builds Table and Column descriptions of an entity from the platform's cached metadata. getTable
 * fills the header table, then one sub-table for each entry property, both through fillColumns.
 * fillColumns keys each column as entity.field or entity.entry.field and puts the id column in
 * first. getEntityField looks up a single header field and reports only its kind.
 */
package kd.imc.irew.common.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.imc.irew.common.query.model.Column;
import kd.imc.irew.common.query.model.EntityField;
import kd.imc.irew.common.query.model.Table;

/**
 * 由实体元数据构造查询用的表与列
 */
public class MetadataUtil {

    public static Table getTable(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Table table = new Table(type.getTableName());
        fillColumns(table, entity, null, type);
        for (IDataEntityProperty prop : type.getProperties()) {
            // Only entries directly under the header are expanded; fillColumns skips entry
            // properties, so an entry nested inside an entry gets no table.
            if (prop instanceof EntryProp) {
                DynamicObjectType entryType = ((EntryProp) prop).getItemType();
                Table subTable = new Table(entryType.getTableName());
                fillColumns(subTable, entity, prop.getName(), entryType);
                table.getSubTableMap().put(prop.getName(), subTable);
            }
        }
        return table;
    }

    private static void fillColumns(Table table, String entity, String entry, DynamicObjectType type) {
        // For entity rim_invoice and entry items, field goods_name is keyed
        // rim_invoice.items.goods_name, and the entry's id is keyed rim_invoice.items.id; header
        // fields leave out the entry part.
        String prefix = entry == null ? entity + "." : entity + "." + entry + ".";
        table.getColumnMap().put(prefix + "id", new Column(entity, entry, "id", type.getPkColumn(),
                type.getTableName(), "LongProp", null));
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                // Each property that is not an entry must be a FieldProp, because this cast is
                // unchecked.
                FieldProp field = (FieldProp) prop;
                String baseEntity = field instanceof BasedataProp ? ((BasedataProp) field).getBaseEntityId() : null;
                table.getColumnMap().put(prefix + field.getName(), new Column(entity, entry, field.getName(),
                        field.getColumn(), type.getTableName(), field.getKind(), baseEntity));
            }
        }
    }

    /**
     * 实体表头字段，不存在时返回null
     */
    public static EntityField getEntityField(String entity, String field) {
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).getProperties().get(field);
        if (prop instanceof FieldProp && !(prop instanceof EntryProp)) {
            return new EntityField(((FieldProp) prop).getKind());
        }
        return null;
    }
}
