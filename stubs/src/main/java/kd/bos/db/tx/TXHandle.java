/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private int depth = 1;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    void join() {
        depth++;
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth > 0) {
            return;
        }
        TX.end();
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
