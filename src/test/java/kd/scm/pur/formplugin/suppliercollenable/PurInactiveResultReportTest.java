/*
 * Checks how the pur_inactiveresult report marks the lines of orders with billstatus C. Each
 * listed row carries its order number. Its checkresult names the entity of the bill that keeps the
 * line open, or pur_order when no such bill exists. The test builds orders and follow-up bills,
 * reads every row into a map keyed by line, and compares that map whole, so row order does not
 * matter.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurInactiveResultReportTest {

    /**
     * Records a follow-up bill of the given entity with the given cfmstatus and invstatus and one
     * line pointing at the given order line. Invoices keep that link in entryentity1.poentryid1;
     * the other bills keep it in materialentry.poentryid.
     */
    private static void doc(String entity, String line, String cfm, String inv) {
        boolean invoice = entity.equals("pur_invoice");
        Host.record(entity, "cfmstatus", cfm, "invstatus", inv, invoice ? "entryentity1" : "materialentry",
                List.of(Fixture.map(invoice ? "poentryid1" : "poentryid", line)));
    }

    @Test
    void marksEachOpenOrderLineWithTheLastBillKeepingItOpen() {
        Fixture.start();
        DynamicObject s = Host.record("bd_supplier", "number", "S1");
        Host.record("pur_order", "billno", "O1", "billstatus", "C", "cfmstatus", "B", "supplier", s, "materialentry",
                List.of(Fixture.map("poentryid", "E1"), Fixture.map("poentryid", "E2"), Fixture.map("poentryid", "E4"),
                        Fixture.map("poentryid", "E5"), Fixture.map("poentryid", "E6")));
        Host.record("pur_order", "billno", "O2", "billstatus", "C", "cfmstatus", "A", "supplier", s,
                "materialentry", List.of(Fixture.map("poentryid", "F1")));
        // O3 has billstatus A, so its line G1 is expected to be absent from the report.
        Host.record("pur_order", "billno", "O3", "billstatus", "A", "cfmstatus", "A", "supplier", s,
                "materialentry", List.of(Fixture.map("poentryid", "G1")));
        doc("pur_ordchange", "E1", "B", "A");
        doc("pur_ordchange", "E2", "A", "A");
        doc("pur_accept_apply", "E4", "A", "A");
        doc("pur_check", "E5", "A", "A");
        doc("pur_check", "E1", "A", "B");
        doc("pur_ordchange", "E6", "A", "A");
        // E6 has both a change and an invoice, and the expected mark is the invoice.
        doc("pur_invoice", "E6", "A", "A");
        ReportView report = (ReportView) Host.openForm("pur_inactiveresult", Fixture.map());
        Map<String, String> marks = new TreeMap<>();
        for (Row row : report.getRows()) {
            marks.put(row.getString("poentryid"), row.getString("billno") + ":" + row.getString("checkresult"));
        }
        assertEquals(Map.of("E2", "O1:pur_ordchange", "E4", "O1:pur_accept_apply", "E5", "O1:pur_check",
                "E6", "O1:pur_invoice", "F1", "O2:pur_order"), marks);
    }
}
