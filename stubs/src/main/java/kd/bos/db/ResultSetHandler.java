/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
