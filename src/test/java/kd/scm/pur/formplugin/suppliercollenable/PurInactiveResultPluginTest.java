/*
 * Checks that the pur_inactiveresult report narrows its rows to the supplier passed as
 * suppliercollids and covers every supplier when that parameter is absent. Each of the two
 * suppliers gets one order with billstatus C and cfmstatus A, and that order has a single line
 * whose poentryid is the supplier number.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurInactiveResultPluginTest {

    @Test
    void queriesAtOnceForTheGivenSupplierOrAll() {
        Fixture.start();
        DynamicObject s1 = Host.record("bd_supplier", "number", "S1");
        DynamicObject s2 = Host.record("bd_supplier", "number", "S2");
        for (DynamicObject s : List.of(s1, s2)) {
            Host.record("pur_order", "billno", s.getString("number"), "billstatus", "C", "cfmstatus", "A", "supplier", s,
                    "materialentry", List.of(Fixture.map("poentryid", s.getString("number"))));
        }
        ReportView one = (ReportView) Host.openForm("pur_inactiveresult", Fixture.map("suppliercollids", s1.getPkValue()));
        assertEquals(List.of(s1.getPkValue()), one.getRows().stream().map(r -> r.getLong("supplier")).toList());
        // With no parameters, the lines of both suppliers come back, one row each.
        assertEquals(2, ((ReportView) Host.openForm("pur_inactiveresult", Fixture.map())).getRows().size());
    }
}
