/*
 * Checks that the pur_iminbill form's bill list, opened with a supplier and corebillids holding 7,
 * lists only the inbill whose line has mainbillid 7 and whose bizorg is the org returned by
 * Fixture.start.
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

class ImInBillPurDataPluginTest {

    @Test
    void listsBillsOfTheTickedOrdersInPermittedOrgs() {
        DynamicObject org = Fixture.start(), org2 = Host.record("bos_org", "number", "O2");
        DynamicObject s = Host.record("bd_supplier", "number", "S1");
        // B2 comes from order 8, and B3 comes from order 7 but sits in org O2, so only B1 is
        // expected.
        for (Object[] b : new Object[][] {{"B1", 7L, org}, {"B2", 8L, org}, {"B3", 7L, org2}}) {
            Host.record("im_purinbill", "billno", b[0], "billstatus", "C", "supplier", s, "bizorg", b[2], "biztime", new Date(),
                    "billentry", List.of(Fixture.map("mainbillid", b[1])));
        }
        BillList list = Host.openForm("pur_iminbill", Fixture.map("supplierids", "[" + s.getPkValue() + "]", "corebillids", "[\"7\"]"))
                .getControl("billlistap");
        assertEquals(List.of("B1"), list.getRows().stream().map(r -> r.getString("billno")).toList());
    }
}
