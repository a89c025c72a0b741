/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }
}
