/*
 * Tests for the pur_checkcenter form. They cover the orgs its pickers list, when the joint-channel
 * field appears, and how caller parameters prefill the filter. They also cover how the start
 * button validates the period and routes to pur_handcheck or pur_ordercheck, and what reset
 * clears. Each test starts from Fixture.start, creates records with pk and drives the form through
 * model values and clicks.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;
import static kd.scm.common.util.DateUtil.*;

import java.util.*;
import org.junit.jupiter.api.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

class PurCheckCenterPluginTest {

    /**
     * Creates a record and returns only its key. With no field pairs it yields a blank record that
     * can be used as a reference.
     */
    private static Object pk(String entity, Object... kv) {
        return Host.record(entity, kv).getPkValue();
    }

    @Test
    void orgPickersOfferTheUnionOfInboundAndReceiptPermittedOrgs() {
        // Adds three orgs beyond the login org: rcv is permitted for pur_receipt, ins for
        // pur_instock, and the third has no permission and must not be offered.
        Object own = Fixture.start().getPkValue();
        Object rcv = pk("bos_org"), ins = pk("bos_org");
        pk("bos_org");
        pk("perm_userorg", "user", 1L, "org", rcv, "entity", "pur_receipt");
        pk("perm_userorg", "user", 1L, "org", ins, "entity", "pur_instock");
        FormView view = Host.openForm("pur_checkcenter", map());
        for (String key : new String[] {"rcvorg", "settleorg"}) {
            ListView picker = (ListView) ((BasedataEdit) view.getControl(key)).openPicker(-1);
            // Both pickers must list exactly the login org plus the two entity-permitted orgs.
            assertEquals(Set.of(own, rcv, ins), Set.copyOf(picker.rows().stream().map(DynamicObject::getPkValue).toList()));
        }
    }

    @Test
    void channelFieldShownOnlyWithSeveralJointChannels() {
        Fixture.start();
        Host.record("pur_order", "materialentry", List.of(map("jointdatachannelid", "11")));
        // Order lines with one distinct channel id keep the field hidden. A second distinct id on
        // an inbound line makes it visible and editable.
        assertFalse(Host.openForm("pur_checkcenter", map()).isVisible("jointchanneldata"));
        Host.record("pur_instock", "materialentry", List.of(map("jointdatachannelid", "12")));
        FormView view = Host.openForm("pur_checkcenter", map());
        assertTrue(view.isVisible("jointchanneldata") && view.isEnabled("jointchanneldata"));
    }

    @Test
    void filterPrefilledFromCallerParamsElseDefaults() {
        Fixture.start();
        Object s1 = pk("bd_supplier"), s2 = pk("bd_supplier");
        Object passed = pk("pbd_scdatachannel"), dflt = pk("pbd_scdatachannel", "isdefault", true);
        // The parameters arrive as strings: dates in two formats, suppliers as a comma list, a
        // blank rcvorg, and TRUE for a boolean.
        FormView view = Host.openForm("pur_checkcenter", map("checktype", "3", "recheck", true, "startdate", "2024-01-05",
                "enddate", "2024-02-05 10:00:00", "supplier", s1 + "," + s2, "rcvorg", " ", "showmatched", "TRUE",
                "jointchanneldata", passed));
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals("3", data.getString("checktype"));
        assertTrue(data.getBoolean("recheck") && data.getBoolean("showmatched"));
        // A date-only startdate becomes the start of that day, while the timed enddate keeps its
        // 10:00.
        assertEquals("2024-01-05 00:00:00", getFormatStartDate(data.getDate("datefrom")));
        assertEquals("2024-02-05 10:00", date2str(data.getDate("dateto"), "yyyy-MM-dd HH:mm"));
        assertEquals(2, data.getDynamicObjectCollection("supplier").size());
        // The blank string gives no orgs rather than an error.
        assertTrue(data.getDynamicObjectCollection("rcvorg").isEmpty());
        assertEquals(passed, data.get("jointchanneldata_id"));
        // This form opens without those parameters. showmatched "yes" is not read as true, and the
        // default channel is chosen. dateto stays empty, and datefrom defaults to one month ago,
        // give or take a minute.
        data = Host.openForm("pur_checkcenter", map("showmatched", "yes")).getModel().getDataEntity();
        assertEquals(dflt, data.get("jointchanneldata_id"));
        assertFalse(data.getBoolean("showmatched"));
        assertNull(data.get("dateto"));
        assertTrue(Math.abs(data.getDate("datefrom").getTime() - addMonth(new Date(), -1).getTime()) < 60000);
    }

    private static FormView center(Object... kv) {
        return fill(Host.openForm("pur_checkcenter", map()), kv);
    }

    /**
     * Pairs are applied in order, so a later pair for the same field overwrites an earlier one.
     */
    private static FormView fill(FormView view, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            view.getModel().setValue((String) kv[i], kv[i + 1]);
        }
        return view;
    }

    @Test
    void periodChecksStopTheStartUnlessInboundByDocumentDate() {
        Fixture.start();
        Date now = new Date(), before = addMonth(now, -1);
        // Each case starts from a valid one-day period and overrides one field: the start emptied,
        // the end emptied, or the end set a month before the start.
        for (Object[] c : new Object[][] {{"datefrom", null, "“对账期间从”不能为空，请录入。"}, {"dateto", null, "“对账期间至”不能为空，请录入。"},
            {"dateto", before, "“对账期间从”不能晚于“对账期间至”。"}}) {
            FormView view = center("dateto", now, "datefrom", now, c[0], c[1]);
            view.clickItem("btn_startcheck");
            assertEquals(List.of("message: " + c[2]), view.shown);
            // A failed check shows exactly one message and opens no child form.
            assertTrue(view.getChildren().isEmpty());
        }
        // checktype 1 with bycheckdate set may start without a start date. In that case no period
        // or unMatch parameter is passed on.
        FormView view = center("checktype", "1", "bycheckdate", true, "datefrom", null);
        view.clickItem("btn_startcheck");
        Map<String, Object> p = view.child("pur_handcheck").getFormShowParameter().getCustomParams();
        assertFalse(p.containsKey("startdate") || p.containsKey("enddate") || p.containsKey("unMatch"));
    }

    @Test
    void mismatchCheckOpensHandCheckWithFilterWarehouseAndExtensionParams() {
        Fixture.start();
        Object sup = pk("bd_supplier"), wh = pk("bd_warehouse");
        // The registered extension adds two fields. Its parameters try to replace checktype and
        // unMatch.
        PluginProxy.register("SCM_PUR_HANDCHECK_SUPPORT", new IPurHandCheckSupport() {
            public List<String> getExtendParams() {
                return List.of("extfield", "emptyfield");
            }

            public Map<String, Object> getParamsMap(Map<String, Object> filter) {
                return Map.of("ext", filter.keySet().toString(), "checktype", "X", "unMatch", false);
            }
        });
        // The center opens as a child of another form, so the test can check that it closes after
        // starting.
        FormView root = Host.openForm("pur_dataupgrade", map());
        root.showForm(Host.openForm("pur_checkcenter", map()).getFormShowParameter());
        // The start is at 08:00 and the end at midnight. This shows that both are widened to whole
        // days in the passed parameters.
        FormView view = fill(root.child("pur_checkcenter"), "checktype", "3", "supplier", new Object[] {sup},
                "warehouse", new Object[] {wh}, "extfield", "v", "datefrom", new GregorianCalendar(2024, 0, 5, 8, 0).getTime(),
                "dateto", new GregorianCalendar(2024, 1, 5).getTime());
        view.clickItem("btn_startcheck");
        FormView check = view.child("pur_handcheck");
        assertEquals("收货/入库对账", check.getFormShowParameter().getCaption());
        // ext lists only extfield because emptyfield was never set. checktype comes from the
        // extension, but unMatch stays true for a mismatch check. settleorg and showmatched carry
        // their defaults.
        Map<String, Object> p = check.getFormShowParameter().getCustomParams(), exp = map("supplier", sup.toString(),
                "warehouse", wh.toString(), "ext", "[extfield]", "checktype", "X", "unMatch", true, "startdate",
                "2024-01-05 00:00:00", "enddate", "2024-02-05 23:59:59", "settleorg", "", "showmatched", "false");
        // Only the expected keys are compared, so extra parameters do not fail the test.
        p.keySet().retainAll(exp.keySet());
        assertEquals(exp, p);
        assertTrue(view.isClosed());
    }

    @Test
    void orderCheckRefreshesEntriesOfAuditedOrdersThenOpensTheirList() {
        Fixture.start();
        Object sup = pk("bd_supplier");
        Date day = new GregorianCalendar(2024, 0, 10).getTime();
        List<Map<String, Object>> rows = List.of(map("qty", 1), map("qty", 2));
        // PO1 has status C, PO2 has status A, and PO3 belongs to another supplier. Only PO1
        // matches both the status and the chosen supplier.
        pk("pur_order", "billno", "PO1", "billstatus", "C", "billdate", day, "supplier", sup, "materialentry", rows);
        pk("pur_order", "billno", "PO2", "billstatus", "A", "billdate", day, "supplier", sup, "materialentry", rows);
        pk("pur_order", "billno", "PO3", "billstatus", "D", "billdate", day, "supplier", pk("bd_supplier"), "materialentry", rows);
        FormView view = center("supplier", new Object[] {sup}, "datefrom", day, "dateto", day);
        view.clickItem("btn_startcheck");
        ListView list = (ListView) view.child("pur_ordercheck");
        // The list shows one row per entry line, so PO1 with its two lines appears twice.
        assertEquals(List.of("PO1", "PO1"), list.rows().stream().map(r -> r.getString("billno")).toList());
        assertEquals(sup.toString(), list.getFormShowParameter().getCustomParams().get("supplier"));
        // Unlike the hand-check path, the center stays open here.
        assertFalse(view.isClosed());
    }

    @Test
    void resetClearsScopeAndRecheckAndResetsThePeriod() {
        Fixture.start();
        // Sets every field reset should clear, plus bycheckdate and checktype, which reset must
        // keep.
        FormView view = center("checktype", "3", "bycheckdate", true, "recheck", true, "dateto", null,
                "supplier", new Object[] {pk("bd_supplier")}, "warehouse", new Object[] {pk("bd_warehouse")});
        view.clickItem("reset");
        DynamicObject d = view.getModel().getDataEntity();
        assertTrue(d.getDynamicObjectCollection("supplier").isEmpty() && d.getDynamicObjectCollection("warehouse").isEmpty());
        assertFalse(d.getBoolean("recheck"));
        assertTrue(d.getBoolean("bycheckdate") && "3".equals(d.getString("checktype")));
        // dateto was empty before the reset and comes back as roughly now.
        assertTrue(Math.abs(d.getDate("dateto").getTime() - System.currentTimeMillis()) < 60000);
    }
}
