/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/** One transaction a thread: required() opens it or joins the open one; the outermost close ends it. */
public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle open = CURRENT.get();
        if (open != null) {
            open.join();
            return open;
        }
        try {
            Connection connection = DB.newConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of this thread's open transaction, or null. */
    public static Connection currentConnection() {
        TXHandle open = CURRENT.get();
        return open == null ? null : open.getConnection();
    }

    static void end() {
        CURRENT.remove();
    }
}
