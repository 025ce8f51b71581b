/*
 * Exercises the pur_qualityrectific edit form: the default person and contact, the contact filled
 * on import, and copy clearing past requirement dates. It also covers the status tab chosen from
 * stage statuses, and the confirm flow in confirm mode and in normal mode. data builds an org, a
 * partner with an admin user and a supplier on that partner, a second partner's user, and one
 * operator in the org plus one elsewhere.
 */
package kd.scm.pur.formplugin.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.formplugin.Fixture;

class PurQualityRectificEditTest {

    private static final String F = "pur_qualityrectific";
    private DynamicObject org, user, sup, op;

    /**
     * Runs before each test, so every test starts from fresh Fixture state.
     */
    @BeforeEach
    void data() {
        org = Fixture.start();
        DynamicObject bp = Host.record("bd_bizpartner", "name", "BP");
        user = Host.record("bos_bizpartneruser", "bizpartner", bp, "isadmin", true, "enable", true);
        Host.record("bos_bizpartneruser", "bizpartner", Host.record("bd_bizpartner"), "isadmin", true, "enable", true);
        sup = Host.record("bd_supplier", "name", "S", "bizpartner", bp);
        op = Host.record("bd_operator", "operator", 1L, "createorg", org);
        Host.record("bd_operator", "operator", 2L, "createorg", Host.record("bos_org"));
    }

    /**
     * Opens the picker of a head field, with row -1, and returns the primary keys it lists, or
     * null when the form refuses to open it. Other edit tests in this package use it too.
     */
    static List<Object> pick(FormView v, String field) {
        ListView l = (ListView) ((BasedataEdit) v.getControl(field)).openPicker(-1);
        return l == null ? null : l.rows().stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * Primary key of a base-data field's value, or null when the field is empty.
     */
    static Object id(FormView v, String field) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(field);
        return o == null ? null : o.getPkValue();
    }

    /**
     * Clearing the supplier afterwards keeps the contact that was already filled.
     */
    @Test
    void newBillDefaultsPersonLimitsPickersAndSupplierFillsContact() {
        FormView v = Host.openBill(F, null, Fixture.map());
        assertEquals(op.getPkValue(), id(v, "person"));
        assertNull(pick(v, "contacter"));
        assertEquals(List.of("tip: 请先填写供应商数据。"), v.shown);
        v.getModel().setValue("org", org);
        assertEquals(List.of(op.getPkValue()), pick(v, "person"));
        v.getModel().setValue("supplier", sup);
        assertEquals(user.getPkValue(), id(v, "contacter"));
        assertEquals(List.of(user.getPkValue()), pick(v, "contacter"));
        v.getModel().setValue("supplier", null);
        assertEquals(user.getPkValue(), id(v, "contacter"));
    }

    /**
     * The first import has no supplier and leaves the contact empty; the second carries the
     * supplier key and fills it.
     */
    @Test
    void importFillsContactOnlyForRowsWithSupplier() {
        FormView v = Host.openBill(F, null, Fixture.map());
        v.importData(Fixture.map("billno", "Q1"));
        assertNull(id(v, "contacter"));
        v.importData(Fixture.map("supplier", sup.getPkValue()));
        assertEquals(user.getPkValue(), id(v, "contacter"));
    }

    /**
     * The start of today decides each date. The ICA date, one millisecond earlier, is cleared on
     * copy. The PCA date, exactly at the start of today, is kept, and the verify date, a day
     * later, is also kept.
     */
    @Test
    void copyClearsRequirementDatesBeforeToday() {
        Date today = DateUtil.formatStartDate(new Date());
        DynamicObject q = Host.record(F, "icarequiretime", new Date(today.getTime() - 1), "pcarequiretime", today,
                "verifyrequiretime", new Date(today.getTime() + 86400000L));
        FormView v = Host.openBill(F, q.getPkValue(), Fixture.map());
        v.clickItem("bar_copy");
        DynamicObject c = v.child(F).getModel().getDataEntity();
        assertNull(c.get("icarequiretime"));
        assertEquals(today, c.getDate("pcarequiretime"));
        assertNotNull(c.get("verifyrequiretime"));
    }

    /**
     * Each case gives the ICA, PCA, verify and cancel statuses, then the expected tab name without
     * its tab suffix. A non-blank cancel status gives finish even when every stage is at A. The
     * case C, A, C expects the current tab to be just tab.
     */
    @Test
    void statusTabFollowsStagePrecedence() {
        String[][] cases = {{"A", "A", "A", "", "start"}, {"B", "A", "A", "", "ica"}, {"C", "D", "A", "", "pca"},
            {"C", "C", "B", "", "verify"}, {"C", "C", "C", "", "finish"}, {"A", "A", "A", "z", "finish"}, {"C", "A", "C", "", ""}};
        for (String[] c : cases) {
            Object pk = Host.record(F, "icastatus", c[0], "pcastatus", c[1], "verifystatus", c[2], "cancelstatus", c[3]).getPkValue();
            Tab tab = Host.openBill(F, pk, Fixture.map()).getControl("status_tabap");
            // The joined case is the failure message, so it names the row that failed.
            assertEquals(c[4] + "tab", tab.getCurrentTab(), String.join(",", c));
        }
    }

    /**
     * Reads the Chinese caption of confirmhandle from the view's control metadata.
     */
    static Object caption(FormView v) {
        return ((Map<?, ?>) v.controlMetadata.get("confirmhandle").get("text")).get("zh_CN");
    }

    /**
     * With the confirm parameter, the confirm controls are shown and submit, refresh and the
     * summary are hidden. ICA at D with PCA at B gives the ICA caption and three problem types.
     * Confirm and return both close the form, and return also shows submit again.
     */
    @Test
    void openedInConfirmModeConfirmsOrReturnsAndCloses() {
        Object pk = Host.record(F, "icastatus", "D", "pcastatus", "B", "verifystatus", "A").getPkValue();
        FormView v = Host.openBill(F, pk, Fixture.map("confirm", "confirm"));
        assertTrue(v.isVisible("bar_confirm") && v.isVisible("bar_returnconfirm") && v.isVisible("confirmhandle"));
        assertFalse(v.isVisible("bar_submit") || v.isVisible("bar_refresh") || v.isVisible("problemsummary"));
        assertEquals("ICA确认", caption(v));
        assertEquals(3, ((ComboEdit) v.getControl("problemtype")).getComboItems().size());
        v.clickItem("bar_confirm");
        assertTrue(v.isClosed());
        FormView w = Host.openBill(F, pk, Fixture.map("confirm", "confirm"));
        w.clickItem("bar_returnconfirm");
        assertTrue(w.isClosed());
        assertTrue(w.isVisible("bar_submit"));
    }

    /**
     * In normal mode the confirm controls stay hidden until confirmbefore is clicked. With verify
     * at D this gives the verify caption and two problem types. Return goes back without closing
     * the form. A stubbed failed confirm keeps the confirm button; a successful one leaves confirm
     * mode, also without closing.
     */
    @Test
    void confirmBeforeInNormalModeThenReturnOrConfirm() {
        Object pk = Host.record(F, "icastatus", "C", "pcastatus", "C", "verifystatus", "D").getPkValue();
        FormView v = Host.openBill(F, pk, Fixture.map());
        assertFalse(v.isVisible("bar_confirm") || v.isVisible("confirmhandle"));
        v.clickItem("bar_confirmbefore");
        assertTrue(v.isVisible("bar_confirm") && v.isVisible("problemsummary"));
        assertEquals("验证确认", caption(v));
        assertEquals(2, ((ComboEdit) v.getControl("problemtype")).getComboItems().size());
        v.clickItem("bar_returnconfirm");
        assertTrue(v.isVisible("bar_submit") && !v.isVisible("bar_confirm") && !v.isClosed());
        Host.onOperation("confirm", (e, pks, o) -> {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        });
        v.clickItem("bar_confirmbefore");
        v.clickItem("bar_confirm");
        assertTrue(v.isVisible("bar_confirm"));
        Host.onOperation("confirm", (e, pks, o) -> new OperationResult());
        v.clickItem("bar_confirm");
        assertTrue(v.isVisible("bar_submit") && !v.isVisible("bar_confirm") && !v.isClosed());
    }
}
