/*
 * Exercises the pur_deliveryschedule edit form: copy is refused for bills generated from an order,
 * and fields are filled from the supplier and material. It also covers picker limits with the tips
 * shown when a picker is refused, and the promise-column styling and outbound links of a saved
 * schedule. pick opens a base-data picker either for a head field, with row -1, or for an entry
 * row.
 */
package kd.scm.pur.formplugin.edit;

import static kd.scm.pur.formplugin.edit.PurQualityRectificEditTest.id;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurDeliveryScheduleEditTest {

    private static final String F = "pur_deliveryschedule";

    /**
     * Returns the primary keys the picker lists, or null when the form refuses to open it.
     */
    static List<Object> pick(FormView v, String field, int row) {
        ListView l = (ListView) ((BasedataEdit) v.getControl(field)).openPicker(row);
        return l == null ? null : l.rows().stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * The bill tracker row marks D1 as generated from a pur_order, so copying it shows an error
     * and opens no child form. D2 copies into a new form that carries its bill number.
     */
    @Test
    void copyOfGeneratedScheduleRefused() {
        Fixture.start();
        Object drawn = Host.record(F, "billno", "D1").getPkValue(), own = Host.record(F, "billno", "D2").getPkValue();
        Host.record("botp_billtracker", "sentity", "pur_order", "sbillid", 1L, "tentity", F, "tbillid", drawn);
        FormView v = Host.openBill(F, drawn, Fixture.map());
        v.clickItem("bar_copy");
        assertEquals(List.of("error: 关联生成的单据不支持复制。"), v.shown);
        assertNull(v.child(F));
        v = Host.openBill(F, own, Fixture.map());
        v.clickItem("bar_copy");
        assertEquals("D2", v.child(F).getModel().getValue("billno"));
    }

    @Test
    void supplierAndMaterialFillContactUnitsAndBaseQty() {
        Fixture.start();
        DynamicObject bp = Host.record("bd_bizpartner");
        DynamicObject u = Host.record("bos_bizpartneruser", "bizpartner", bp, "isadmin", true, "enable", true);
        DynamicObject pcs = Host.record("bd_measureunit"), box = Host.record("bd_measureunit");
        DynamicObject mat = Host.record("bd_material", "name", "M", "baseunit", pcs);
        Host.record("bd_materialpurchaseinfo", "masterid", mat.getPkValue(), "purchaseunit", box);
        Host.record("bd_multimeasureunit", "material", mat, "measureunit", box, "numerator", BigDecimal.TEN, "denominator", BigDecimal.ONE);
        FormView v = Host.openBill(F, null, Fixture.map());
        IDataModel m = v.getModel();
        // The supplier's partner has one enabled admin user, who becomes the link contact.
        m.setValue("supplier", Host.record("bd_supplier", "bizpartner", bp));
        assertEquals(u.getPkValue(), id(v, "supplierlink"));
        m.createNewEntryRow("materialentry");
        m.setValue("qty", new BigDecimal(2), 0);
        // The material fills the name, uses its purchase unit as the row unit and its base unit as
        // the basic unit.
        m.setValue("material", mat, 0);
        DynamicObject row = m.getEntryRowEntity("materialentry", 0);
        assertEquals("M", row.get("materialname"));
        assertEquals(List.of(box.getPkValue(), pcs.getPkValue()), List.of(row.get("unit_id"), row.get("basicunit_id")));
        assertEquals(0, new BigDecimal(20).compareTo(row.getBigDecimal("basicqty")));
        m.setValue("unit", pcs, 0);
        assertEquals(0, new BigDecimal(2).compareTo(row.getBigDecimal("basicqty")));
    }

    @Test
    void pickersKeepToPermittedOrgsPartnerAndRow() {
        DynamicObject org = Fixture.start(), other = Host.record("bos_org");
        DynamicObject bp = Host.record("bd_bizpartner");
        DynamicObject u = Host.record("bos_bizpartneruser", "bizpartner", bp);
        Host.record("bos_bizpartneruser", "bizpartner", Host.record("bd_bizpartner"));
        DynamicObject op = Host.record("bd_operator", "createorg", org);
        Host.record("bd_operator", "createorg", other);
        DynamicObject pcs = Host.record("bd_measureunit"), box = Host.record("bd_measureunit");
        Host.record("bd_measureunit");
        DynamicObject mat = Host.record("bd_material", "baseunit", pcs);
        Host.record("bd_multimeasureunit", "material", mat, "measureunit", box);
        DynamicObject wh = Host.record("bd_warehouse", "useorg", org);
        Host.record("bd_warehouse", "useorg", other);
        FormView v = Host.openBill(F, null, Fixture.map());
        IDataModel m = v.getModel();
        assertEquals(List.of(org.getPkValue()), pick(v, "org", -1));
        // Refused because no supplier has been set yet; this adds the first tip.
        assertNull(pick(v, "supplierlink", -1));
        m.setValue("supplier", Host.record("bd_supplier", "bizpartner", bp));
        assertEquals(List.of(u.getPkValue()), pick(v, "supplierlink", -1));
        m.setValue("org", org);
        assertEquals(List.of(op.getPkValue()), pick(v, "person", -1));
        m.createNewEntryRow("materialentry");
        assertNull(pick(v, "unit", 0));
        assertNull(pick(v, "warehouse", 0));
        assertEquals(List.of("tip: 请先填写供应商数据。", "tip: 请先选择物料信息。", "tip: 请先选择收货组织。"), v.shown);
        assertEquals(List.of(org.getPkValue()), pick(v, "entryrcvorg", 0));
        m.setValue("material", mat, 0);
        m.setValue("entryrcvorg", org, 0);
        // The third measure unit is not offered; the base unit comes first, then the extra unit.
        assertEquals(List.of(pcs.getPkValue(), box.getPkValue()), pick(v, "unit", 0));
        assertEquals(List.of(wh.getPkValue()), pick(v, "warehouse", 0));
    }

    @Test
    void savedScheduleColoursPromiseColumnsAndLinksOutbound() {
        Fixture.start();
        DynamicObject d = Host.record(F, "materialentry", List.of(Fixture.map("qty", BigDecimal.ONE), Fixture.map("qty", BigDecimal.TEN)));
        Object entry = d.getDynamicObjectCollection("materialentry").get(1).getPkValue();
        Object s1 = Host.record("pur_saloutstock", "materialentry", List.of(Fixture.map("srcentryid", entry))).getPkValue();
        Object s2 = Host.record("pur_saloutstock", "materialentry", List.of(Fixture.map("srcentryid", entry))).getPkValue();
        Host.record("pur_saloutstock", "materialentry", List.of(Fixture.map("srcentryid", 1L)));
        FormView v = Host.openBill(F, d.getPkValue(), Fixture.map());
        EntryGrid g = v.getControl("materialentry");
        assertEquals(List.of("promiseqty0", "promisedate0", "supplierremark0", "promiseqty1", "promisedate1", "supplierremark1"),
                g.getCellStyles().stream().map(s -> s.getFieldKey() + s.getRow()).toList());
        // Row 1 has two outbound bills, so its link opens a list of exactly s1 and s2.
        g.clickHyperLink("sumoutstockqty", 1);
        assertEquals(List.of(s1, s2), ((ListView) v.child("pur_saloutstock")).rows().stream().map(DynamicObject::getPkValue).toList());
        // Row 0 now has a single outbound bill.
        Object s3 = Host.record("pur_saloutstock", "billno", "S3", "materialentry", List.of(Fixture.map("srcentryid", d.getDynamicObjectCollection("materialentry").get(0).getPkValue()))).getPkValue();
        // With a single match, the link opens that bill directly. It is the second child, because
        // the list from the first click is the first.
        g.clickHyperLink("sumoutstockqty", 0);
        FormView one = v.getChildren().get(1);
        assertEquals(s3, ((kd.bos.bill.BillShowParameter) one.getFormShowParameter()).getPkId());
        assertEquals("S3", one.getModel().getValue("billno"));
    }
}
