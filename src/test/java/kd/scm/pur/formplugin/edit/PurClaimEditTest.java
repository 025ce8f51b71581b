/*
 * Exercises the pur_claim edit form: the default person and the limits on pickers, the material
 * name and summed claim amount on rows, claim mode switched through the toolbar, and the history
 * version list. The id and pick helpers come from PurQualityRectificEditTest.
 */
package kd.scm.pur.formplugin.edit;

import static kd.scm.pur.formplugin.edit.PurQualityRectificEditTest.id;
import static kd.scm.pur.formplugin.edit.PurQualityRectificEditTest.pick;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurClaimEditTest {

    private static final String F = "pur_claim";

    @Test
    void pickersDefaultPersonAndSupplierChange() {
        DynamicObject org = Fixture.start();
        DynamicObject bp = Host.record("bd_bizpartner"), bp2 = Host.record("bd_bizpartner");
        DynamicObject u = Host.record("bos_bizpartneruser", "bizpartner", bp, "isadmin", true, "enable", true);
        DynamicObject u2 = Host.record("bos_bizpartneruser", "bizpartner", bp2, "isadmin", true, "enable", true);
        DynamicObject op = Host.record("bd_operator", "operator", 1L, "createorg", org);
        Host.record("bd_operator", "operator", 2L, "createorg", Host.record("bos_org"));
        FormView v = Host.openBill(F, null, Fixture.map());
        assertEquals(op.getPkValue(), id(v, "person"));
        assertNull(pick(v, "contacter"));
        assertEquals(List.of("tip: 请先填写供应商数据。"), v.shown);
        assertEquals(2, pick(v, "person").size());
        v.getModel().setValue("org", org);
        assertEquals(List.of(op.getPkValue()), pick(v, "person"));
        v.getModel().setValue("supplier", Host.record("bd_supplier", "bizpartner", bp));
        assertEquals(u.getPkValue(), id(v, "contacter"));
        v.getModel().setValue("bizpartner", bp2);
        assertEquals(List.of(u2.getPkValue()), pick(v, "contacter"));
    }

    @Test
    void materialFillsRowAndClaimAmountsSumUp() {
        Fixture.start();
        FormView v = Host.openBill(F, null, Fixture.map());
        IDataModel m = v.getModel();
        m.createNewEntryRow("materialentry");
        m.createNewEntryRow("materialentry");
        // Setting the material on row 1 copies its name into that row only.
        m.setValue("materialid", Host.record("bd_material", "name", "螺丝"), 1);
        assertEquals("螺丝", m.getValue("materialname", 1));
        m.setValue("claimtaxamount", new BigDecimal("10"), 0);
        m.setValue("claimtaxamount", new BigDecimal("5.5"), 1);
        // The head total sums the row amounts: 10 plus 5.5 gives 15.5.
        assertEquals(new BigDecimal("15.5"), m.getValue("sumtaxamount"));
    }

    /**
     * Asserts that the claim-mode signals agree and returns whether the mode is on. The signals
     * are: the claim section visible with a required disposal type, the confirm button shown with
     * a required note, and the claim custom parameter present. Save and claim are both visible
     * only when the mode is off.
     */
    static boolean claimMode(FormView v) {
        boolean on = v.isVisible("fs_claiminfo") && ((FieldEdit) v.getControl("disposaltype1")).isMustInput();
        assertEquals(on, v.isVisible("bar_comfirmexe") && ((FieldEdit) v.getControl("disposalnote1")).isMustInput());
        assertEquals(!on, v.isVisible("bar_save") && v.isVisible("bar_claimexe"));
        assertEquals(on, v.getFormShowParameter().getCustomParams().containsKey("claim"));
        return on;
    }

    /**
     * Reads the note from storage rather than from the view, so it shows only what a confirm
     * actually saved.
     */
    static String stored(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, F).getString("disposalnote1");
    }

    /**
     * A confirm without attachments leaves claim mode but saves nothing. Claim and return then
     * enter and leave the mode again. Only after an attachment is added does confirm store the
     * note.
     */
    @Test
    void claimModeConfirmSavesOnlyWithAttachmentsAndReturnLeaves() {
        Fixture.start();
        Object pk = Host.record(F, "billno", "C1").getPkValue();
        FormView v = Host.openBill(F, pk, Fixture.map("claim", "claim"));
        assertTrue(claimMode(v));
        v.getModel().setValue("disposalnote1", "换货");
        v.clickItem("bar_comfirmexe");
        assertFalse(claimMode(v));
        assertNotEquals("换货", stored(pk));
        v.clickItem("bar_claimexe");
        assertTrue(claimMode(v));
        v.clickItem("bar_returnclaimexe");
        assertFalse(claimMode(v));
        v.clickItem("bar_claimexe");
        v.getModel().setValue("disposalnote1", "换货");
        ((AttachmentPanel) v.getControl("attachmentpanel")).getAttachmentData().add(Fixture.map("name", "a.png"));
        v.clickItem("bar_comfirmexe");
        assertFalse(claimMode(v));
        assertEquals("换货", stored(pk));
    }

    /**
     * Both versions of C1 are listed and C2 is not, which gives 2 rows.
     */
    @Test
    void historyVersionListsEveryVersionOfTheBill() {
        Fixture.start();
        Host.record(F, "billno", "C1", "version", 1, "versionstatus", false);
        Object pk = Host.record(F, "billno", "C1", "version", 2, "versionstatus", true).getPkValue();
        Host.record(F, "billno", "C2", "version", 1, "versionstatus", true);
        FormView v = Host.openBill(F, pk, Fixture.map());
        v.clickItem("bar_historyversion");
        assertEquals(2, ((ListView) v.child(F)).rows().size());
    }
}
