/*
 * Opens the pur_invoice and pur_check lists with opener parameters and checks that the filter
 * panel takes its default values from them. The rows are filtered by date range and statuses, and
 * material lines without name text fall back to the material name.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class PurFilterInitListPluginTest {

    @Test
    void filterPanelTakesDateRangeStatusesAndBlankOrgFromOpener() {
        DynamicObject org = Fixture.start();
        DynamicObject sup = Host.record("bd_supplier", "number", "S1");
        // Four invoices, dated 5 ms or 50 ms after the epoch, with statuses A, C, B and C.
        for (Object[] r : new Object[][] {{"I1", 5L, "A"}, {"I2", 5L, "C"}, {"I3", 5L, "B"}, {"I4", 50L, "C"}}) {
            Host.record("pur_invoice", "billno", r[0], "billdate", new Date((Long) r[1]), "billstatus", r[2], "origin", "2", "supplier", sup);
        }
        // The range 1 to 9 ms with statuses A,C keeps I1 and I2; I3 fails on status and I4 on
        // date.
        ListView l = Host.openList("pur_invoice", Fixture.map("fromdate", new Date(1), "todate", new Date(9), "billstatus", "A,C",
                "purOrgId", org.getPkValue()));
        assertEquals(List.of("I1", "I2"), l.rows().stream().map(r -> r.get("billno")).toList());
        // The three filter columns get the date pair, the status codes and a single empty string
        // for org, even though purOrgId was passed.
        assertEquals(List.of(List.of(new Date(1), new Date(9)), List.of("A", "C"), List.of("")),
                l.getFilterColumns().stream().map(c -> c.getDefaultValues()).toList());
        l = Host.openList("pur_invoice", Fixture.map("fromdate", new Date(1)));
        // A fromdate on its own leaves all three columns without defaults.
        assertEquals(List.of(List.of(), List.of(), List.of()), l.getFilterColumns().stream().map(c -> c.getDefaultValues()).toList());
    }

    @Test
    void listNamesMaterialLinesWithoutNameText() {
        Fixture.start();
        Object steel = Host.record("bd_material", "number", "M1", "name", "钢板").getPkValue();
        // Map.of leaves materialnametext out of the first line entirely, and openList gets null
        // parameters.
        Host.record("pur_check", "billno", "K1", "origin", "2", "materialentry", List.of(Map.of("material", steel),
                Map.of("material", steel, "materialnametext", "冷轧钢板")));
        assertEquals(List.of("钢板", "冷轧钢板"), Host.openList("pur_check", null).rows().stream()
                .map(r -> r.get("materialentry.materialnametext")).toList());
    }
}
