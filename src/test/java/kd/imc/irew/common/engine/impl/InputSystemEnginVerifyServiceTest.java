/*
 * Tests the static verifySystemEngin, which takes an unsaved rim_invoice and a preset rule number
 * and returns whether the rule flags the invoice. Reference data is loaded once for the whole
 * class, so a row that a test changes stays changed for later tests unless that test restores it,
 * as the config check does.
 */
package kd.imc.irew.common.engine.impl;

import static kd.imc.irew.common.engine.impl.InputSystemEnginVerifyService.verifySystemEngin;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.irew.common.TestDb;
import kd.imc.irew.common.constant.InputInvoiceTypeEnum;
import kd.imc.irew.common.utils.DateUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The preset rules' branches, on invoice rows as the scheme query gives them. */
class InputSystemEnginVerifyServiceTest {
    private static final Long OE = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
    private static final Long SE = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
    private static final Long QU = InputInvoiceTypeEnum.QUOTA_INVOICE.getCode();
    private static final Long UC = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode();

    @BeforeAll
    static void data() throws Exception {
        TestDb.reset();
        TestDb.load("{'irew_engine':[{'number':'sys-012','source':'1','expense_term':30,'over_year':'1','close_month':'03'}],"
                + "'rim_black_list_data':[{'tax_payer_no':'T4','black_list_type':'4'},{'tax_payer_no':'T1','black_list_type':'1'}],"
                + "'bdm_blacklist_config':[{'number':'B0','enable':'0'},{'number':'B1','enable':'1'}],"
                + "'bdm_sensitive_wordlist':[{'name':'香烟','enable':'1'},{'name':'白酒','enable':'0'}],"
                + "'rim_expense_relation':[{'serial_no':'R2','status':'30'},{'serial_no':'R2','status':'70'},"
                + "{'serial_no':'R1','status':'60'},{'serial_no':'R1','status':'1'}],"
                + "'rim_inv_ordinary':[{'serial_no':'W1','items':[{'goods_name':'*酒*白酒'},{'goods_name':'*烟草*香烟'}]},"
                + "{'serial_no':'W2','items':[{'goods_name':'*酒*白酒'}]}]}");
    }

    /**
     * Builds an unsaved invoice of the given type from alternating field and value arguments,
     * which must come in pairs.
     */
    private static DynamicObject inv(Long type, String... fields) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        inv.set("invoice_type", type);
        for (int i = 0; i < fields.length; i += 2) {
            inv.set(fields[i], fields[i + 1]);
        }
        return inv;
    }

    @Test
    void typeGatedRules() {
        // sys-001 flags OE with check status 0, but not with status 1, and not QU with status 0;
        // an unknown rule number yields false.
        assertTrue(verifySystemEngin(inv(OE, "check_status", "0"), "sys-001"));
        assertFalse(verifySystemEngin(inv(OE, "check_status", "1"), "sys-001"));
        assertFalse(verifySystemEngin(inv(QU, "check_status", "0"), "sys-001"));
        // sys-002 depends on the invoice code as well as the type: one code is flagged for OE, the
        // other only for SE, and ORDINARY_PAPER is not flagged.
        assertTrue(verifySystemEngin(inv(OE, "original_state", "0", "invoice_code", "033001900111", "invoice_no", "12345678"), "sys-002"));
        assertFalse(verifySystemEngin(inv(OE, "original_state", "0", "invoice_code", "144031909110", "invoice_no", "12345678"), "sys-002"));
        assertTrue(verifySystemEngin(inv(SE, "original_state", "0", "invoice_code", "144031909110", "invoice_no", "12345678"), "sys-002"));
        assertFalse(verifySystemEngin(inv(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(), "original_state", "0"), "sys-002"));
        assertTrue(verifySystemEngin(inv(OE, "invoice_status", "2"), "sys-003"));
        assertTrue(verifySystemEngin(inv(OE, "invoice_status", "8"), "sys-004"));
        assertFalse(verifySystemEngin(inv(OE, "invoice_status", "2"), "sys-004"));
        assertFalse(verifySystemEngin(inv(OE), "sys-099"));
    }

    @Test
    void personalInvoiceByBuyerTaxNoAndName() {
        // sys-006 flags an 18-character or an 11-digit buyer tax number with a personal name, and
        // also an empty name, but not the third tax number.
        assertTrue(verifySystemEngin(inv(OE, "buyer_tax_no", "110101199003071234", "buyer_name", "李四"), "sys-006"));
        assertTrue(verifySystemEngin(inv(OE, "buyer_tax_no", "13912345678", "buyer_name", "李四"), "sys-006"));
        assertTrue(verifySystemEngin(inv(OE, "buyer_name", ""), "sys-006"));
        assertFalse(verifySystemEngin(inv(OE, "buyer_tax_no", "91330100MA27XK0001", "buyer_name", "李四"), "sys-006"));
        // The two longer shop names are not flagged while the bare three-character one is, and UC
        // is not flagged.
        assertFalse(verifySystemEngin(inv(OE, "buyer_name", "城西某某超市"), "sys-006"));
        assertFalse(verifySystemEngin(inv(OE, "buyer_name", "杭州城西水果店"), "sys-006"));
        assertTrue(verifySystemEngin(inv(OE, "buyer_name", "水果店"), "sys-006"));
        assertFalse(verifySystemEngin(inv(UC, "buyer_name", "李四"), "sys-006"));
    }

    @Test
    void blacklistsAndSensitiveWords() {
        // sys-008 flags only the seller with blacklist type 1; type 4 and a blank tax number are
        // not flagged.
        assertTrue(verifySystemEngin(inv(OE, "saler_tax_no", "T1"), "sys-008"));
        assertFalse(verifySystemEngin(inv(OE, "saler_tax_no", "T4"), "sys-008"));
        assertFalse(verifySystemEngin(inv(OE, "saler_tax_no", ""), "sys-008"));
        // sys-010 follows the enable flag in bdm_blacklist_config. sys-011 flags W1, whose items
        // include the enabled word 香烟, but not W2, which has only the disabled word, and not W9,
        // which has no row.
        assertTrue(verifySystemEngin(inv(OE, "saler_tax_no", "B1"), "sys-010"));
        assertFalse(verifySystemEngin(inv(OE, "saler_tax_no", "B0"), "sys-010"));
        assertTrue(verifySystemEngin(inv(OE, "serial_no", "W1"), "sys-011"));
        assertFalse(verifySystemEngin(inv(OE, "serial_no", "W2"), "sys-011"));
        assertFalse(verifySystemEngin(inv(OE, "serial_no", "W9"), "sys-011"));
    }

    @Test
    void rulesForAnyTypeModifySealReuse() throws Exception {
        assertTrue(verifySystemEngin(inv(QU, "is_revise", "1"), "sys-005"));
        assertFalse(verifySystemEngin(inv(QU, "is_revise", "0"), "sys-005"));
        assertTrue(verifySystemEngin(inv(QU, "company_seal", "0"), "sys-007"));
        assertFalse(verifySystemEngin(inv(OE, "company_seal", "0"), "sys-007"));
        assertFalse(verifySystemEngin(inv(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), "company_seal", "1"), "sys-007"));
        try {
            // With sealvatonly set to 1 the outcome flips: QU is no longer flagged, while
            // SPECIAL_PAPER is.
            TestDb.load("{'imc_config':[{'type':'rim_verify','key':'sealvatonly','value':'1'}]}");
            assertFalse(verifySystemEngin(inv(QU, "company_seal", "0"), "sys-007"));
            assertTrue(verifySystemEngin(inv(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "company_seal", "0"), "sys-007"));
        } finally {
            // Removes the config row so that later checks and tests see the default again.
            DB.execute(null, "delete from t_imc_config where ftype = 'rim_verify'");
        }
        // R2's relation rows hold statuses 30 and 70, and R1's hold 60 and 1; sys-009 flags R2
        // with expense status 30, but not R1 with 30 and not R2 with 1.
        assertTrue(verifySystemEngin(inv(QU, "serial_no", "R2", "expense_status", "30"), "sys-009"));
        assertFalse(verifySystemEngin(inv(QU, "serial_no", "R1", "expense_status", "30"), "sys-009"));
        assertFalse(verifySystemEngin(inv(QU, "serial_no", "R2", "expense_status", "1"), "sys-009"));
    }

    /**
     * Runs sys-012 on a QU invoice with both dates parsed by DateUtils.stringToDate, so a null
     * text leaves that date null.
     */
    private static boolean expense(String invoiceDate, String expenseTime) {
        DynamicObject inv = inv(QU);
        inv.set("invoice_date", DateUtils.stringToDate(invoiceDate));
        inv.set("expense_time", DateUtils.stringToDate(expenseTime));
        return verifySystemEngin(inv, "sys-012");
    }

    @Test
    void expenseTermWithinDaysAndCloseMonth() {
        // With the seeded 30-day term, 30 days and 18 hours passes and 31 days is flagged; across
        // the year end, 21 days passes and 52 days is flagged.
        assertFalse(expense("2026-05-01", "2026-05-31 18:00:00"));
        assertTrue(expense("2026-05-01", "2026-06-01"));
        assertFalse(expense("2026-12-20", "2027-01-10"));
        assertTrue(expense("2026-12-20", "2027-02-10"));
        // This update changes the class-wide engine row; with close month 01 and a 90-day term,
        // the 52-day case is still flagged, while 42 days ending in January passes.
        DB.execute(null, "update t_irew_engine set fclose_month = '01', fexpense_term = 90 where fnumber = 'sys-012'");
        assertTrue(expense("2026-12-20", "2027-02-10"));
        assertFalse(expense("2026-12-20", "2027-01-31"));
        // With over year 0, a one-day span across the year end is flagged, and a null expense time
        // is not.
        DB.execute(null, "update t_irew_engine set fover_year = '0' where fnumber = 'sys-012'");
        assertTrue(expense("2026-12-31", "2027-01-01"));
        assertFalse(expense("2026-12-31", null));
    }
}
