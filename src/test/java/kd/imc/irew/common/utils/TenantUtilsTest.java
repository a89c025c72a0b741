/*
 * Loads enterprises and orgs into the test database once, then checks the tax number lookups of
 * TenantUtils. Org 1213 has no enterprise, so its path 1211.1212.1213 yields 1212's TAX-MID;
 * 1215's own enterprise has a blank number, so it falls back to 1211's TAX-ROOT. After 1202's
 * number changes, 1213 still gets TAX-MID, a cached answer, while 1212, asked for the first time,
 * gets CHANGED, so the lookup for 1213 stored nothing under 1212.
 */
package kd.imc.irew.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.db.DB;
import kd.imc.irew.common.TestDb;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tax info of an org, falling back to the deepest parent on the long number that has one, cached. */
class TenantUtilsTest {

    @BeforeAll
    static void data() throws Exception {
        TestDb.load("{"
                + "'bdm_enterprise_baseinfo':[{'id':1201,'number':'TAX-ROOT','name':'总部','authtype':'1'},"
                + "{'id':1202,'number':'TAX-MID','name':'分部','authtype':'2'},{'id':1203,'number':'','name':'空号'}],"
                + "'bdm_org':[{'id':1211,'longnumber':'1211','epinfo':1201},"
                + "{'id':1212,'longnumber':'1211.1212','epinfo':1202},"
                + "{'id':1213,'longnumber':'1211.1212.1213'},"
                + "{'id':1214,'longnumber':'1214'},{'id':1215,'longnumber':'1211.1215','epinfo':1203}]}");
    }

    @Test
    void childTakesDeepestParentTaxNoAndSecondCallIsCached() {
        Map<String, String> info = TenantUtils.getCompanyNameAndTaxNoByOrgId(1213L);
        assertEquals("TAX-MID", info.get("taxNo"));
        assertEquals("分部", info.get("name"));
        assertEquals("2", info.get("dkType"));
        assertEquals("TAX-ROOT", TenantUtils.getTaxNoByOrgId(1215L), "an own blank number is no tax number");

        // Writes straight to the table, bypassing TenantUtils, to tell a cached answer from a
        // fresh read.
        DB.execute(null, "update t_bdm_enterprise_baseinfo set fnumber = 'CHANGED' where fid = 1202");
        assertEquals("TAX-MID", TenantUtils.getTaxNoByOrgId(1213L));
        assertEquals("CHANGED", TenantUtils.getTaxNoByOrgId(1212L));
    }

    @Test
    void orgWithoutTaxNoOrParentPathGetsNone() {
        assertNull(TenantUtils.getTaxNoByOrgId(null));
        // Org 1214 has no enterprise and no parent in its long number, so the map is empty.
        assertTrue(TenantUtils.getCompanyNameAndTaxNoByOrgId(1214L).isEmpty());
        assertEquals("TAX-ROOT", TenantUtils.getTaxNoByOrgId(1211L));
    }
}
