/*
 * Tests the supplier stock list. Its tblobtain button rebuilds pur_stock rows from purchase
 * orders, and its hyperlinks open either a change log or the bill. setUp creates an org, a
 * collaborative supplier, two materials and a unit for each test; order and line build orders, and
 * log adds inventory log records. Obtain sums the qualifying entry quantities per supplier and
 * material, updates rows still backed by orders, and deletes the other rows of the org together
 * with their logs, leaving rows of other orgs alone.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurStockListPluginTest {

    /**
     * Recreated before every test; org is the one Fixture.start returns.
     */
    DynamicObject org, sup, mat, mat2, unit;

    @BeforeEach
    void setUp() {
        org = Fixture.start();
        sup = Host.record("bd_supplier", "issuppcolla", true);
        mat = Host.record("bd_material", "number", "M1");
        mat2 = Host.record("bd_material", "number", "M2");
        unit = Host.record("bd_measureunits", "number", "pcs");
    }

    /**
     * Creates a pur_order with the given billstatus, org and supplier, with one materialentry for
     * each line map.
     */
    private void order(String status, Object org, DynamicObject sup, Map<?, ?>... lines) {
        Host.record("pur_order", "billstatus", status, "org", org, "supplier", sup, "materialentry", List.of(lines));
    }

    /**
     * Builds an entry for mat with the base quantity, entry status and row log status that decide
     * whether obtain counts it.
     */
    private Map<?, ?> line(int qty, String status, String logStatus) {
        return Map.of("material", mat, "basicqty", new BigDecimal(qty), "basicunit", unit, "entrystatus", status, "rowlogstatus", logStatus);
    }

    /**
     * Adds an inventory log for sup and org, with a fixed operation text that the log view is
     * checked against.
     */
    private DynamicObject log(DynamicObject material, Date time) {
        return Host.record("scp_inventorylog_record", "supplier", sup, "material", material, "org", org, "operation", "改价", "updatetime", time);
    }

    @Test
    void obtainRebuildsTrackerFromOpenCollaborativeLines() {
        // Only the first two lines count, giving 5 + 3 = 8; line three has entrystatus B, and the
        // last two have rowlogstatus C and E.
        order("C", org, sup, line(5, "A", "A"), line(3, "A", "A"), line(90, "B", "A"), line(90, "A", "C"), line(90, "A", "E"));
        // Orders with billstatus B, with a non-collaborative supplier or in another org add
        // nothing.
        order("B", org, sup, line(90, "A", "A"));
        order("C", org, Host.record("bd_supplier", "issuppcolla", false), line(90, "A", "A"));
        order("C", Host.record("bos_org", "number", "O2"), sup, line(90, "A", "A"));
        log(mat, new Date(5000));
        ListView list = Host.openList("pur_stock", null);
        list.clickItem("tblobtain");
        assertEquals(1, list.rows().size());
        // compareTo ignores scale, so the check holds for 8 at any scale.
        assertEquals(0, new BigDecimal(8).compareTo(list.rows().get(0).getBigDecimal("orderqty")));
        // The rebuilt row takes the update time of the matching log.
        assertEquals(new Date(5000), list.rows().get(0).getDate("updatetime"));
    }

    @Test
    void obtainUpdatesKeptRowsAndDropsGoneRowsWithTheirLogs() {
        order("C", org, sup, line(5, "A", "A"));
        // Four existing rows: one matching the order, one for mat2, one for a second supplier, and
        // one in another org.
        DynamicObject kept = Host.record("pur_stock", "org", org, "supplier", sup, "material", mat, "orderqty", BigDecimal.ONE);
        Host.record("pur_stock", "org", org, "supplier", sup, "material", mat2, "orderqty", BigDecimal.ONE);
        DynamicObject sup2 = Host.record("bd_supplier", "issuppcolla", true);
        Host.record("pur_stock", "org", org, "supplier", sup2, "material", mat, "orderqty", BigDecimal.ONE);
        DynamicObject org2 = Host.record("bos_org", "number", "O2");
        Object otherOrg = Host.record("pur_stock", "org", org2, "supplier", sup, "material", mat, "orderqty", BigDecimal.ONE).getPkValue();
        // Logs for both materials; obtain must delete mat2's log together with its row.
        log(mat, null);
        log(mat2, null);
        ListView list = Host.openList("pur_stock", null);
        list.clickItem("tblobtain");
        // The rows for mat2 and sup2 are deleted, the other-org row survives, and the matching row
        // keeps its key.
        assertEquals(List.of(kept.getPkValue(), otherOrg), QueryServiceHelper.query("pur_stock", "id", null).stream().map(r -> r.get("id")).toList());
        // The kept row's quantity is updated from 1 to the order's 5.
        assertEquals(0, new BigDecimal(5).compareTo(list.rows().get(0).getBigDecimal("orderqty")));
        assertEquals(List.of(mat.getPkValue()), QueryServiceHelper.query("scp_inventorylog_record", "material", null)
                .stream().map(r -> r.get("material")).toList());
    }

    @Test
    void updatelogOpensTheRowsChangeLogInsteadOfTheBill() {
        Host.record("pur_stock", "org", org, "supplier", sup, "material", mat, "orderqty", BigDecimal.ONE);
        log(mat, new Date());
        ListView list = Host.openList("pur_stock", null);
        // The updatelog link on row 0 opens pur_inventory_log instead of the stock bill.
        list.clickHyperLink("updatelog", 0);
        FormView log = list.child("pur_inventory_log");
        assertEquals(ShowType.Modal, log.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("改价", log.getModel().getValue("operation", 0));
        // No bill view is opened for the log link.
        assertNull(list.child("pur_stock"));
        // Any other link, such as orderqty, still opens the pur_stock bill.
        list.clickHyperLink("orderqty", 0);
        assertNotNull(list.child("pur_stock"));
    }
}
