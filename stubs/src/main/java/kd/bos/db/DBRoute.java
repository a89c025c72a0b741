/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.db;

public class DBRoute {
    private final String key;

    private DBRoute(String key) {
        this.key = key;
    }

    /** Every route reaches the one database of the stand-in. */
    public static DBRoute of(String key) {
        return new DBRoute(key);
    }

    public String getKey() {
        return key;
    }
}
