/*
 * Exercises the pur_problemnotice edit form: the default person, the person and contact pickers,
 * and the unit and base quantity filled from the row material. The id and pick helpers come from
 * PurQualityRectificEditTest.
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
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurProblemNoticeEditTest {

    private static final String F = "pur_problemnotice";

    @Test
    void pickersDefaultPersonAndSupplierChange() {
        DynamicObject org = Fixture.start();
        DynamicObject bp = Host.record("bd_bizpartner");
        DynamicObject u = Host.record("bos_bizpartneruser", "bizpartner", bp, "isadmin", true, "enable", true);
        Host.record("bos_bizpartneruser", "bizpartner", Host.record("bd_bizpartner"), "isadmin", true, "enable", true);
        DynamicObject op = Host.record("bd_operator", "operator", 1L, "createorg", org);
        Host.record("bd_operator", "operator", 2L, "createorg", Host.record("bos_org"));
        FormView v = Host.openBill(F, null, Fixture.map());
        assertEquals(op.getPkValue(), id(v, "person"));
        assertNull(pick(v, "contacter"));
        assertEquals(List.of("tip: 请先填写供应商数据。"), v.shown);
        v.getModel().setValue("org", org);
        assertEquals(List.of(op.getPkValue()), pick(v, "person"));
        v.getModel().setValue("supplier", Host.record("bd_supplier", "bizpartner", bp));
        assertEquals(u.getPkValue(), id(v, "contacter"));
        assertEquals(List.of(u.getPkValue()), pick(v, "contacter"));
    }

    @Test
    void materialFillsUnitsAndQtyGivesBaseQty() {
        Fixture.start();
        DynamicObject pcs = Host.record("bd_measureunit"), box = Host.record("bd_measureunit");
        DynamicObject mat = Host.record("bd_material", "name", "M", "baseunit", pcs);
        Host.record("bd_materialpurchaseinfo", "masterid", mat.getPkValue(), "purchaseunit", box);
        Host.record("bd_multimeasureunit", "material", mat, "measureunit", box, "numerator", BigDecimal.TEN, "denominator", BigDecimal.ONE);
        IDataModel m = Host.openBill(F, null, Fixture.map()).getModel();
        m.createNewEntryRow("materialentry");
        m.setValue("qty", new BigDecimal(2), 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("baseqty", 0)));
        m.setValue("materialid", mat, 0);
        DynamicObject row = m.getEntryRowEntity("materialentry", 0);
        assertEquals(box.getPkValue(), row.get("unit_id"));
        assertEquals(pcs.getPkValue(), row.get("baseunitid_id"));
        m.setValue("qty", new BigDecimal(3), 0);
        assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("baseqty")));
    }
}
