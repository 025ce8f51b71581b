/*
 * Opens pur_invoice bills whose org does or doesn't have an enabled pur_invcloudconfig. The tests
 * check that the config switches between the cloud fields and the attachment fields, and that
 * viewinvoice lists only the imported invoices the bill's lines refer to.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class PurInvoiceCloudEditPluginTest {

    /**
     * Creates a pur_invoice record from the pairs and opens it as a bill with no extra parameters.
     */
    private static FormView bill(Object... kv) {
        return Host.openBill("pur_invoice", Host.record("pur_invoice", kv).getPkValue(), null);
    }

    @Test
    void invoiceCloudOrgShowsCloudFieldsAndListsImportedInvoices() {
        DynamicObject org = Fixture.start();
        Host.record("pur_invcloudconfig", "org", org.getPkValue(), "enable", true);
        Host.record("pur_invcloudinvoice", "serialno", "SN1");
        Host.record("pur_invcloudinvoice", "serialno", "SN2");
        // Both lines name SN1, so the list must show one row and leave SN2 out.
        FormView v = bill("org", org, "entryentity", List.of(Map.of("invserialnum", "SN1"), Map.of("invserialnum", "SN1")));
        assertTrue(v.isVisible("viewinvoice") && v.isVisible("invcheckstatus") && !v.isVisible("invattachment") && !v.isVisible("invserialnum"));
        v.clickItem("viewinvoice");
        ListView list = (ListView) v.child("pur_invcloudinvoice");
        assertEquals(1, list.rows().size());
        assertEquals(org.getPkValue(), list.getFormShowParameter().getCustomParams().get("org"));
        // The list is opened with a close callback whose action id is viewInvoiceList.
        assertEquals("viewInvoiceList", ((ListShowParameter) v.shownForms.get(0)).getCloseCallBack().getActionId());
    }

    @Test
    void otherOrgShowsAttachmentAndViewingNeedsOrgAndInvoices() {
        DynamicObject org = Fixture.start();
        FormView v = bill("org", org);
        assertTrue(!v.isVisible("viewinvoice") && !v.isVisible("invcheckstatus") && v.isVisible("invattachment") && v.isVisible("invserialnum"));
        // This bill has an org but no imported invoices, so viewing gives a tip.
        v.clickItem("viewinvoice");
        // A bill with no org gets an error instead.
        FormView none = bill("billno", "I2");
        none.clickItem("viewinvoice");
        assertEquals(List.of("tip: 请先导入发票。"), v.shown);
        assertEquals(List.of("error: 请配置核算组织。"), none.shown);
    }
}
