/*
 * Drives the pur_suppliercollinfo bill form through its supplier picker, the fields filled in when
 * a supplier is chosen, and save. The first test follows a new record from pick to save. The
 * second checks that save needs a supplier, and that saving an existing record updates it rather
 * than adding a row.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurSupplierCollAssignEditTest {

    private static final String E = "pur_suppliercollinfo";

    @Test
    void pickFillAndSave() {
        DynamicObject org = Fixture.start();
        DynamicObject use = Host.record("bos_org", "number", "O02");
        DynamicObject s = Host.record("bd_supplier", "number", "S1", "name", "供应商1", "status", "C", "enable", "1",
                "issuppcolla", "0", "createorg", org, "useorg", use);
        // S2 already has issuppcolla 1, so the picker is expected to offer only S1.
        Host.record("bd_supplier", "number", "S2", "status", "C", "enable", "1", "issuppcolla", "1");
        FormView view = Host.openBill(E, null, Fixture.map());
        ListView picker = (ListView) ((BasedataEdit) view.getControl("supplier")).openPicker(-1);
        assertEquals(List.of(s.getPkValue()), picker.rows().stream().map(DynamicObject::getPkValue).toList());
        view.getModel().setValue("supplier", s);
        DynamicObject data = view.getModel().getDataEntity();
        // Choosing the supplier copies its number, name, create org and use org onto the record.
        assertEquals(List.of("S1", "供应商1", org.getPkValue(), use.getPkValue()), List.of(data.getString("number"),
                data.getString("name"), data.get("createorg_id"), data.get("useorg_id")));
        view.clickItem("bar_save");
        DynamicObject saved = QueryServiceHelper.queryOne(E, "id,issuppliercoll", null);
        assertEquals(saved.get("id"), view.getModel().getDataEntity().getPkValue());
        // The saved row is the form's own record and has collaboration switched on, and after save
        // the model holds no unsaved changes.
        assertTrue(saved.getBoolean("issuppliercoll"));
        assertFalse(view.getModel().isDataChanged());
    }

    @Test
    void saveInsertsOnlyNewRecordsWithSupplier() {
        Fixture.start();
        DynamicObject org = Host.record("bos_org", "number", "O2");
        DynamicObject s = Host.record("bd_supplier", "number", "S1", "createorg", org);
        FormView view = Host.openBill(E, null, Fixture.map());
        view.clickItem("bar_save");
        // With no supplier chosen, save stores nothing.
        assertTrue(QueryServiceHelper.query(E, "id", null).isEmpty());
        view.getModel().setValue("supplier", s);
        // S1 has a create org but no use org, and the form's use org takes the create org.
        assertEquals(org.getPkValue(), view.getModel().getDataEntity().get("useorg_id"));
        DynamicObject c = Host.record(E, "supplier", s);
        FormView old = Host.openBill(E, c.getPkValue(), Fixture.map());
        old.getModel().setValue("number", "X");
        old.clickItem("bar_save");
        // Saving the opened record after editing its number leaves a single row, which is c
        // itself.
        assertEquals(1, QueryServiceHelper.query(E, "id", null).size());
        assertFalse(old.getModel().isDataChanged());
    }
}
