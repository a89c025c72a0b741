/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Orm;

/** Keeps given ids, assigns new ones, rewrites entries; a basedata may be set as object or id. */
public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }
}
