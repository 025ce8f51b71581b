/*
 * Drives the invoice list under different status custom params and apps. Under the status views,
 * myinvoicedata, myinvoiceeddata and myrejectinvoicedata list only cfmstatus A, B and C
 * respectively. There, I4 of the second org O02 drops out even though its status is A, and each
 * view shows its own toolbar set. With no status, all four invoices appear and tblclose stays
 * visible.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurMalInvoiceListPluginTest {

    /**
     * Builds the ListShowParameter by hand so the app id can vary, copying the custom params into
     * a HashMap.
     */
    private static ListView open(String appId, String status) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pur_invoice");
        p.setAppId(appId);
        p.setCustomParams(new HashMap<>(Fixture.map("status", status)));
        return (ListView) FormView.open(p, null);
    }

    private static List<Object> billnos(ListView l) {
        return l.rows().stream().map(r -> r.get("billno")).toList();
    }

    @Test
    void mallViewsFilterByStatusAndPermittedOrgWithTheirToolbar() {
        DynamicObject org = Fixture.start();
        DynamicObject other = Host.record("bos_org", "number", "O02");
        DynamicObject sup = Host.record("bd_supplier", "number", "S1");
        Host.record("scm_appparam", "paramid", "mal", "defaultmalversion", true);
        // Each row is billno, cfmstatus and org; I4 shares status A with I1 but belongs to the
        // other org.
        for (Object[] r : new Object[][] {{"I1", "A", org}, {"I2", "B", org}, {"I3", "C", org}, {"I4", "A", other}}) {
            Host.record("pur_invoice", "billno", r[0], "cfmstatus", r[1], "org", r[2], "origin", "2", "supplier", sup);
        }
        ListView l = open("mal", "myinvoicedata");
        assertEquals(List.of("I1"), billnos(l));
        assertEquals(List.of("command: setCaption [发票签收]"), l.shown);
        assertFalse(l.isVisible("tblclose") || l.isVisible("tb_confirm") || l.isVisible("wechat"));
        assertTrue(l.isVisible("tblreject") && l.isVisible("tblconfirminvoice"));
        // Under app pur no caption command is sent, and the confirm button stays visible but
        // disabled.
        l = open("pur", "myinvoiceeddata");
        assertEquals(List.of("I2"), billnos(l));
        assertEquals(List.of(), l.shown);
        assertFalse(l.isVisible("tblreject") || l.isEnabled("tblconfirminvoice"));
        assertTrue(l.isVisible("tblconfirminvoice") && l.isVisible("tbl_unconfirminvoice"));
        // The rejected view hides import and confirm.
        l = open("mal", "myrejectinvoicedata");
        assertEquals(List.of("I3"), billnos(l));
        assertFalse(l.isVisible("tblimportdata") || l.isVisible("tblconfirminvoice"));
        // A null status keeps every invoice regardless of status or org, and tblclose is shown.
        l = open("mal", null);
        assertEquals(List.of("I1", "I2", "I3", "I4"), billnos(l));
        assertTrue(l.isVisible("tblclose"));
    }
}
