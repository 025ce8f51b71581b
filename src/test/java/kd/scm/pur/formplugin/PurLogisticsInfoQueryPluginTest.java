/*
 * Tests the logistics query form. When it opens, it lists audited bills of permitted orgs from the
 * last month; clicking a row shows that bill's trace lines, newest first. setUp makes bills that
 * differ in entity, status, org and age, plus a bill-tracker row that links order O1 to outbound
 * bill D1. The expected list includes D1, even though D1's status, org and date differ from the
 * others. One test also shows that passed ids limit the list, and that a query with no results
 * clears the grid and shows a message.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class PurLogisticsInfoQueryPluginTest {

    DynamicObject org, sf, order, receipt;

    /**
     * The bill date is now minus daysAgo days; the long literal keeps the product from
     * overflowing, since 400 × 86400000 is about 3.5e10, beyond int range. The waybill number is
     * "W" plus the bill number, so "O1" gets "WO1".
     */
    private DynamicObject bill(String entity, String no, String status, DynamicObject org, int daysAgo) {
        return Host.record(entity, "billno", no, "billstatus", status, "org", org, "billdate",
                new Date(System.currentTimeMillis() - daysAgo * 86400000L), "logsupplier", sf, "logbillno", "W" + no);
    }

    /**
     * Reads one field from every row of an entry in grid order.
     */
    private static List<Object> column(FormView v, String entry, String field) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).toList();
    }

    @BeforeEach
    void setUp() {
        // Fixture.start() returns the org that the test bills belong to.
        org = Fixture.start();
        sf = Host.record("bd_supplier", "number", "SF");
        DynamicObject org2 = Host.record("bos_org", "number", "O2");
        order = bill("scp_order", "O1", "C", org, 5);
        receipt = bill("scp_receive", "R1", "C", org, 2);
        // D0 has status B, O2 belongs to the other org and O3 is 70 days old; none of them appear
        // in the expected list.
        bill("scp_saloutstock", "D0", "B", org, 1);
        bill("scp_order", "O2", "C", org2, 1);
        bill("scp_order", "O3", "C", org, 70);
        DynamicObject out = bill("scp_saloutstock", "D1", "A", org2, 400);
        // Tracker row from order O1 to the outbound record D1.
        Host.record("botp_billtracker", "sentity", "scp_order", "sbillid", order.getPkValue(), "tentity", "scp_outstock", "tbillid", out.getPkValue());
    }

    @Test
    void listsPermittedAuditedBillsOfTheLastMonthAndShowsARowsTrace() {
        // Two SF traces for waybill WO1; the YT trace for the same waybill is not shown, because
        // its company does not match the supplier number SF.
        Host.record("pbd_logisticstrace", "company", "SF", "waybillno", "WO1", "tracetime", new Date(1000), "context", "已揽收");
        Host.record("pbd_logisticstrace", "company", "SF", "waybillno", "WO1", "tracetime", new Date(2000), "context", "已签收");
        Host.record("pbd_logisticstrace", "company", "YT", "waybillno", "WO1", "tracetime", new Date(3000), "context", "他家");
        FormView v = Host.openForm("pur_logquery", null);
        assertEquals(List.of("O1", "D1", "R1"), column(v, "entryentity", "billno"));
        ((EntryGrid) v.getControl("entryentity")).clickRows(0);
        assertEquals(List.of("已签收", "已揽收"), column(v, "logentryentity", "logcontext"));
    }

    @Test
    void passedIdsLimitTheBillsAndAnEmptyQueryClearsWithAMessage() {
        // Passing R1's id as pkidcoll limits the list to that bill.
        FormView v = Host.openForm("pur_logquery", Fixture.map("pkidcoll", List.of(String.valueOf(receipt.getPkValue()))));
        assertEquals(List.of("R1"), column(v, "entryentity", "billno"));
        // A start date of today excludes R1, which is two days old, so the query finds nothing.
        v.getModel().setValue("flog_startdate", new Date());
        v.clickItem("tbmain", "bar_querystart");
        assertEquals(List.of("message: 没有查询到数据，重新输入查询条件"), v.shown);
        assertEquals(List.of(), column(v, "entryentity", "billno"));
    }
}
