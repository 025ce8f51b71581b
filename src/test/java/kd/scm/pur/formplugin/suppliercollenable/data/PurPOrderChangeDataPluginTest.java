/*
 * Checks that the pur_pmorderchangebill list, opened with a supplier and corebillids holding 7,
 * lists only the change bills whose sourceid is 7 and whose activestatus is A.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurPOrderChangeDataPluginTest {

    @Test
    void listsActiveChangesOfTheTickedOrders() {
        Fixture.start();
        DynamicObject s = Host.record("bd_supplier", "number", "S1");
        // C2 has sourceid 7 but activestatus B, and C3 points at order 8, so only C1 is expected.
        for (Object[] b : new Object[][] {{"C1", 7L, "A"}, {"C2", 7L, "B"}, {"C3", 8L, "A"}}) {
            Host.record("pur_pmorderchangebill", "billno", b[0], "billstatus", "C", "supplier", s, "sourceid", b[1],
                    "activestatus", b[2], "biztime", new Date());
        }
        BillList list = Host.openForm("pur_pmorderchangebill", Fixture.map("supplierids", "[" + s.getPkValue() + "]",
                "corebillids", "[\"7\"]")).getControl("billlistap");
        assertEquals(List.of("C1"), list.getRows().stream().map(r -> r.getString("billno")).toList());
    }
}
