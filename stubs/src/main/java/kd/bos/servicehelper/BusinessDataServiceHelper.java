/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Orm;
import kd.bos.orm.query.QFilter;

/** Whole objects: entries in seq order, basedata as loaded objects (x_id gives the id). */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return Orm.load(entity, selectors, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, pks, Orm.DEPTH);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objs = Orm.load(type, new Object[] {pk}, Orm.DEPTH);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        DynamicObject[] objs = Orm.load(entity, selectors, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * This stub checks the selectors and then loads the whole object from storage on every call,
     * with no caching, whereas the platform method serves it from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectors) {
        Orm.checkSelectors(EntityMetadataCache.getDataEntityType(entity), selectors);
        return loadSingle(pk, entity);
    }
}
