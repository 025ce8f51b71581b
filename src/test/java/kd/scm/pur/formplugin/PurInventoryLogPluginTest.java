/*
 * Opens the pur_inventory_log form with supplier, material and optional org parameters. The form
 * lists the matching scp_inventorylog_record operations in its entryentity, newest updatetime
 * first.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class PurInventoryLogPluginTest {

    /**
     * Opens the form with the given pairs as parameters and returns the operation column in row
     * order.
     */
    private List<Object> open(Object... params) {
        FormView v = Host.openForm("pur_inventory_log", Fixture.map(params));
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("operation")).toList();
    }

    @Test
    void showsTheSuppliersMaterialChangesNewestFirstAndOrgIsOptional() {
        DynamicObject org = Fixture.start(), org2 = Host.record("bos_org", "number", "O2");
        DynamicObject sup = Host.record("bd_supplier", "number", "S1"), mat = Host.record("bd_material", "number", "M1");
        // Each log row holds supplier, material, org, operation and updatetime in seconds; the
        // last two rows differ only in material or supplier.
        Object[][] logs = {{sup, mat, org, "旧", 1}, {sup, mat, org, "新", 3}, {sup, mat, org2, "他组织", 2},
            {sup, Host.record("bd_material", "number", "M2"), org, "他物料", 4}, {Host.record("bd_supplier"), mat, org, "他供应商", 5}};
        for (Object[] l : logs) {
            Host.record("scp_inventorylog_record", "supplier", l[0], "material", l[1], "org", l[2], "operation", l[3],
                    "modifier", "张三", "updatetime", new Date((Integer) l[4] * 1000L));
        }
        Object s = sup.getPkValue(), m = mat.getPkValue();
        // With an org, the logs of the other org, material and supplier drop out, and 新 at 3 s
        // precedes 旧 at 1 s.
        assertEquals(List.of("新", "旧"), open("supplier", s, "material", m, "org", org.getPkValue()));
        // Without an org, the other org's log at 2 s falls between them.
        assertEquals(List.of("新", "他组织", "旧"), open("supplier", s, "material", m));
        assertEquals(List.of(), open("supplier", s, "material", 0L));
    }
}
