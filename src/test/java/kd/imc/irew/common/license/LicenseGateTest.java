/*
 * Checks that the licence form, list and report plugins cancel preOpenForm for an org without a
 * tax number and for one without a usable permission record. The seeded orgs cover both cases,
 * plus one whose record belongs to another server group. open() also requires that every plugin
 * sets isIgnoreLicense, even when it cancels. A last test expects a null group time range when the
 * licence server refuses.
 */
package kd.imc.irew.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.irew.common.TestDb;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence gate refuses a form, list and report without a tax number or a granted permission record. */
class LicenseGateTest {

    @BeforeAll
    static void data() throws Exception {
        // Org 1111 has no epinfo, so it has no tax number. Org 1112's record has servergroup '1'
        // and authstate '0'. Org 1113's record has servergroup '0' and authstate '1'.
        TestDb.load("{"
                + "'bdm_enterprise_baseinfo':[{'id':1101,'number':'91000000000001101X','name':'甲公司'},"
                + "{'id':1102,'number':'91000000000001102X','name':'乙公司'}],"
                + "'bdm_org':[{'id':1111,'longnumber':'1111'},{'id':1112,'longnumber':'1112','epinfo':1101},"
                + "{'id':1113,'longnumber':'1113','epinfo':1102}],"
                + "'bdm_invoice_permission':[{'epinfo':1101,'orginfo':1112,'servergroup':'1','authstate':'0'},"
                + "{'epinfo':1102,'orginfo':1113,'servergroup':'0','authstate':'1'}]}");
    }

    /**
     * The org comes from the request context, so it is set before the plugin runs. The assertion
     * holds whether or not the open is cancelled.
     */
    private static PreOpenFormEventArgs open(AbstractFormPlugin plugin, long orgId) {
        RequestContext.set(new RequestContext("t-license", orgId));
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(new FormShowParameter());
        plugin.preOpenForm(e);
        assertEquals(Boolean.TRUE, e.getFormShowParameter().getCustomParam("isIgnoreLicense"));
        return e;
    }

    @Test
    void formListAndReportAreCancelledWithoutTaxNoOrLicence() {
        // All three plugins must give the same two refusals.
        for (AbstractFormPlugin plugin : new AbstractFormPlugin[] {new LicenseFormPlugin(), new LicenseListPlugin(),
                new LicenseReportPlugin()}) {
            PreOpenFormEventArgs noTax = open(plugin, 1111);
            assertTrue(noTax.isCancel());
            assertTrue(noTax.getCancelMessage().contains("未配置税号"));

            PreOpenFormEventArgs notGranted = open(plugin, 1112);
            assertTrue(notGranted.isCancel());
            assertTrue(notGranted.getCancelMessage().contains("许可"));
        }
    }

    @Test
    void aRecordOutsideTheServerGroupGrantsNothing() {
        // The record's authstate is '1', but its servergroup '0' still leads to a cancel.
        PreOpenFormEventArgs e = open(new LicenseFormPlugin(), 1113);
        assertTrue(e.isCancel());
        assertTrue(e.getCancelMessage().contains("许可"));
    }

    @Test
    void groupTimeRangeIsNullWhenTheLicenceServerRefuses() {
        assertNull(LicenseGroupTimeService.getGroupTimeRange(532L));
    }
}
