/*
 * Tests two list behaviours of delivery schedules. Clicking the sumoutstockqty link on a row opens
 * the pur_saloutstock list, filtered to bills whose entry srcentryid points at that schedule
 * entry, instead of opening the schedule itself. Copying is refused for a schedule that a
 * botp_billtracker row links to a source bill. Otherwise it is allowed, and a checkcopyop custom
 * param is passed to the copy.
 */
package kd.scm.pur.formplugin.list;

import static kd.scm.pur.formplugin.list.PurClaimListTest.pks;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurDeliveryScheduleListTest {

    private static final String F = "pur_deliveryschedule";

    @Test
    void deliveredQtyLinkOpensOutboundBillsOfThatRow() {
        Fixture.start();
        DynamicObject d = Host.record(F, "materialentry", List.of(Fixture.map("qty", BigDecimal.ONE), Fixture.map("qty", BigDecimal.TEN)));
        // Takes the key of the second entry (qty 10); the outbound bills below point at it.
        Object entry = d.getDynamicObjectCollection("materialentry").get(1).getPkValue();
        Object s1 = Host.record("pur_saloutstock", "materialentry", List.of(Fixture.map("srcentryid", entry))).getPkValue();
        Object s2 = Host.record("pur_saloutstock", "materialentry", List.of(Fixture.map("srcentryid", entry))).getPkValue();
        // This outbound bill points at a different entry id and must not appear in the linked
        // list.
        Host.record("pur_saloutstock", "materialentry", List.of(Fixture.map("srcentryid", 1L)));
        ListView l = Host.openList(F, Fixture.map());
        // Row 1 has to resolve to the entry at index 1, since only s1 and s2 are expected.
        l.clickHyperLink("sumoutstockqty", 1);
        assertEquals(List.of(s1, s2), pks(l.child("pur_saloutstock")));
        assertNull(l.child(F));
    }

    @Test
    void copyFlagLetsTheBillRefuseGeneratedSchedules() {
        Fixture.start();
        Object drawn = Host.record(F, "billno", "D1").getPkValue(), own = Host.record(F, "billno", "D2").getPkValue();
        // The tracker row marks D1 as generated from a pur_order bill, and that is what blocks
        // copying it.
        Host.record("botp_billtracker", "sentity", "pur_order", "sbillid", 1L, "tentity", F, "tbillid", drawn);
        ListView l = Host.openList(F, Fixture.map());
        l.selectRows(drawn);
        l.clickItem("tblcopy");
        assertEquals(List.of("message: 关联生成的单据不支持复制。"), l.shown);
        // The refused copy still opens a child form, which ends up closed.
        assertTrue(l.child(F).isClosed());
        l.selectRows(own);
        l.clickItem("tblcopy");
        FormView c = l.child(F);
        assertEquals("true", c.getFormShowParameter().getCustomParams().get("checkcopyop"));
        assertEquals("D2", c.getModel().getValue("billno"));
        assertFalse(c.isClosed());
        // The checkcopyop flag goes into the child's custom params and is not left in the list's
        // page cache.
        assertNull(l.getPageCache().get("checkcopyop"));
    }
}
