/*
 * Tests the form that ends collaboration for suppliers passed as a supplierids array. The form
 * shows the given content text and a warning, and lists one verification row per supplier.
 * confirminactive starts a background task that ends with collaboration info marked inactive, even
 * when verification failed. An empty array starts nothing, and bar_viewdetail opens a
 * pur_inactiveresult report for the current grid row.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurInactiveCollPluginTest {

    /**
     * Reads the text of a label control by key.
     */
    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void closesTheListedSuppliersAnyway() {
        Fixture.start();
        DynamicObject s1 = Host.record("bd_supplier", "number", "S1", "issuppcolla", "1");
        DynamicObject s2 = Host.record("bd_supplier", "number", "S2", "issuppcolla", "1");
        FormView view = Host.openForm("pur_inactivecoll", Fixture.map("supplierids",
                "[" + s1.getPkValue() + "," + s2.getPkValue() + "]", "content", "共2个"));
        assertEquals("共2个", text(view, "content"));
        // Only the start of the warning is compared.
        assertTrue(text(view, "warning").startsWith("注意：以下供应商存在未结项"));
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // Both suppliers verify as fail, yet confirm below still proceeds; rows keep the order of
        // supplierids.
        assertEquals(List.of("fail", "fail"), rows.stream().map(r -> r.getString("verifyresult")).toList());
        assertEquals("S2", rows.get(1).getString("supplier.number"));
        view.click("confirminactive");
        FormView bar = view.child("pur_taskprogress");
        Host.runTasks();
        // After the task runs, two pur_suppliercollinfo rows have issuppliercoll false, one per
        // listed supplier.
        assertEquals(2, QueryServiceHelper.query("pur_suppliercollinfo", "id",
                new kd.bos.orm.query.QFilter("issuppliercoll", "=", false).toArray()).size());
        // Closing the progress bar closes the form as well.
        bar.close();
        assertTrue(view.isClosed());
    }

    @Test
    void emptyGridStartsNothing() {
        Fixture.start();
        FormView view = Host.openForm("pur_inactivecoll", Fixture.map("supplierids", "[]"));
        view.click("confirminactive");
        // With an empty grid the click opens no progress form and leaves the form open.
        assertTrue(view.getChildren().isEmpty());
        assertFalse(view.isClosed());
    }

    @Test
    void viewDetailOpensTheReportOfTheCurrentSupplier() {
        Fixture.start();
        DynamicObject s1 = Host.record("bd_supplier", "number", "S1");
        DynamicObject s2 = Host.record("bd_supplier", "number", "S2");
        for (DynamicObject s : List.of(s1, s2)) {
            // Each supplier gets an order numbered after it, with billstatus C, cfmstatus A and an
            // entry poentryid built from that number.
            Host.record("pur_order", "billno", s.getString("number"), "billstatus", "C", "cfmstatus", "A", "supplier", s,
                    "materialentry", List.of(Fixture.map("poentryid", "E" + s.getString("number"))));
        }
        FormView view = Host.openForm("pur_inactivecoll", Fixture.map("supplierids",
                "[" + s1.getPkValue() + "," + s2.getPkValue() + "]"));
        ((EntryGrid) view.getControl("entryentity")).clickRows(1);
        // Row 1 is S2, so the detail report should cover S2 only.
        view.clickItem("bar_viewdetail");
        ReportView report = (ReportView) view.child("pur_inactiveresult");
        // The report receives the supplier key as suppliercollids and lists only S2's order.
        assertEquals(s2.getPkValue(), report.getFormShowParameter().getCustomParam("suppliercollids"));
        assertEquals(List.of("S2"), report.getRows().stream().map(r -> r.getString("billno")).toList());
    }
}
