/*
 * Checks the faudit_result marks that InvoiceUpdateService writes on t_rim_invoice for a list of
 * 250 serials. addResult sets every serial to '1' and handledResult sets the first 120 to '2'.
 * After three irew_audit_result rows are loaded, delResult resets to '0' only the serials that
 * have no result row. The steps depend on each other: each assertion counts marks left by the
 * calls before it.
 */
package kd.imc.irew.common.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.imc.irew.common.TestDb;
import kd.imc.irew.common.utils.DBUtils;

import org.junit.jupiter.api.Test;

/** Result marks on more than one batch of serials. */
class InvoiceUpdateServiceTest {

    /**
     * The where text is appended to the SQL as it is, so callers pass fixed literals only.
     * count(*) is read as a Number and widened to long, so the result does not depend on which
     * numeric type the driver returns.
     */
    private static long count(String where) {
        return ((Number) DBUtils.query("select count(*) c from t_rim_invoice where " + where).get(0).get("c")).longValue();
    }

    @Test
    void marksEverySerialInBatchesAndClearsOnlyThoseWithoutResults() throws Exception {
        TestDb.reset();
        EntityMetadataCache.getDataEntityType("rim_invoice");
        List<String> serials = new ArrayList<>();
        // Ids run from 9000 to 9249, and serials from N0 to N249, one row per serial.
        for (int i = 0; i < 250; i++) {
            serials.add("N" + i);
            DB.execute(null, "insert into t_rim_invoice (fid, fserial_no) values (?, ?)", new Object[] {9000L + i, "N" + i});
        }
        InvoiceUpdateService.addResult(serials);
        assertEquals(250, count("faudit_result = '1'"));
        InvoiceUpdateService.handledResult(serials.subList(0, 120));
        assertEquals(120, count("faudit_result = '2'"));
        // N5 lies within the first 120 handled serials, while N150 and N249 lie outside them, so
        // delResult meets both mark values on serials that have results.
        TestDb.load("{'irew_audit_result':[{'serial_no':'N5'},{'serial_no':'N150'},{'serial_no':'N249'}]}");
        InvoiceUpdateService.delResult(serials);
        // 247 = 250 − 3, because each serial with a result row keeps its mark. N5 keeps '2' from
        // handledResult, and N150 and N249 keep '1' from addResult.
        assertEquals(247, count("faudit_result = '0'"));
        assertEquals(1, count("faudit_result = '2' and fserial_no = 'N5'"));
        assertEquals(2, count("faudit_result = '1' and fserial_no in ('N150', 'N249')"));
    }
}
