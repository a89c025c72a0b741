/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.servicehelper.license;

import java.util.Date;
import java.util.Map;

/** The licence server: it always refuses. */
public class LicenseServiceHelper {
    public static Map<String, Date> getGroupTimeRange(Long groupId) {
        throw new RuntimeException("licence server refused: group " + groupId);
    }

    public static int getTotalNumber(String groupNumber) {
        throw new RuntimeException("licence server refused: " + groupNumber);
    }
}
