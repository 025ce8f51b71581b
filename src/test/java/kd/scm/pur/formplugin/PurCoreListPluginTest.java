/*
 * Drives the pur_salreturn list through Host to check list behaviour that purchase lists share. It
 * covers which bills show for a given origin, status and caller parameter, how the log buttons
 * open log forms for the selected rows, and how entry name text is filled.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** 基类的功能经销售退货列表（pur_salreturn）验证。 */
class PurCoreListPluginTest {

    /**
     * Creates a pur_salreturn record from alternating field/value pairs and returns its primary
     * key.
     */
    private static Object pk(Object... kv) {
        return Host.record("pur_salreturn", kv).getPkValue();
    }

    /**
     * Returns the billno of each visible row in row order, so the assertions also fix the
     * ordering.
     */
    private static List<String> nos(ListView list) {
        return list.rows().stream().map(r -> r.getString("billno")).toList();
    }

    @Test
    void logQueryOpensForTheSelectedBillsFromToolbarAndAfterSendLog() {
        Fixture.start();
        Object a = pk("billno", "A", "origin", "2"), b = pk("billno", "B", "origin", "2");
        ListView list = Host.openList("pur_salreturn", map());
        list.selectRows(a, b);
        list.clickItem("tblrefresh");
        // Refresh must not open any child form.
        assertTrue(list.getChildren().isEmpty());
        list.clickItem("tbllogquery");
        list.clickItem("tblsendlogquery");
        // From here on, sendlogquery reports failure; across the three log clicks, exactly two
        // forms must have opened.
        Host.onOperation("sendlogquery", (entity, pks, option) -> new OperationResult() {
            { setSuccess(false); }
        });
        list.clickItem("tblsendlogquery");
        assertEquals(2, list.getChildren().size());
        for (kd.bos.mvc.form.FormView log : list.getChildren()) {
            // Each log form gets both selected keys, in selection order, plus the list's entity
            // key.
            assertEquals(map("pkidcoll", List.of(a, b), "ENTRY_KEY", "pur_salreturn"), log.getFormShowParameter().getCustomParams());
        }
    }

    @Test
    void listShowsSupplierBillsOnlyOnceAuditedAndHonoursCallerFilters() {
        Fixture.start();
        pk("billno", "A", "origin", "1", "billstatus", "A");
        pk("billno", "C", "origin", "1", "billstatus", "C");
        pk("billno", "D", "origin", "1", "billstatus", "D");
        pk("billno", "E", "origin", "2", "billstatus", "A");
        // With no parameters, origin 1 bills show only in status C or D, while the origin 2 bill E
        // shows even in status A.
        assertEquals(List.of("C", "D", "E"), nos(Host.openList("pur_salreturn", map())));
        // The billno parameter narrows the rows to A, C and E, but A stays hidden by the status
        // rule.
        assertEquals(List.of("C", "E"), nos(Host.openList("pur_salreturn", map("billno", "A,C,E"))));
        assertEquals(List.of("C", "D"), nos(Host.openList("pur_salreturn", map("origin", map("=", "1")))));
    }

    @Test
    void rowsWithoutMaterialNameTextShowTheMaterialName() {
        Fixture.start();
        Object m = Host.record("bd_material", "name", "螺钉").getPkValue();
        // The first line's empty name text is replaced by the material's name; the second line
        // keeps its own text.
        pk("billno", "A", "origin", "2", "materialentry", List.of(map("material", m, "materialnametext", ""),
                map("material", m, "materialnametext", "自填")));
        assertEquals(List.of("螺钉", "自填"), Host.openList("pur_salreturn", map()).rows().stream()
                .map(r -> r.getString("materialentry.materialnametext")).toList());
    }
}
