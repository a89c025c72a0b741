/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** All routes use one database: the JDBC URL of the system property kd.db.url (H2 in memory by default). */
public class DB {
    public static final String URL = System.getProperty("kd.db.url", "jdbc:h2:mem:taxc;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");

    public static Connection newConnection() throws SQLException {
        return DriverManager.getConnection(URL, System.getProperty("kd.db.user", "sa"), System.getProperty("kd.db.password", ""));
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, params, ps -> {
            ps.execute();
            return Boolean.TRUE;
        });
    }

    interface Work<T> {
        T apply(PreparedStatement ps) throws Exception;
    }

    /** Runs in this thread's transaction when one is open, else on its own auto-commit connection. */
    private static <T> T run(String sql, Object[] params, Work<T> work) {
        Connection tx = TX.currentConnection();
        try {
            Connection connection = tx != null ? tx : newConnection();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object value = params[i];
                    ps.setObject(i + 1, value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()) : value);
                }
                return work.apply(ps);
            } finally {
                if (tx == null) {
                    connection.close();
                }
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage() + " [" + sql + "]"));
        }
    }
}
