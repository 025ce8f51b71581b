/*
 * Tests the drag-bill tool report that syncs supplier-collaboration bills. open seeds a data
 * channel, suppliers S1 and S2 with their collaboration info, order PO1, and an acceptance bill
 * whose entry points at PO1, then opens the tool. The steps must come in order: the order tab
 * needs a selection before the acceptance tab lists bills, and the check tabs must be visited
 * before confirm passes. Confirm then runs a background task, and closing its progress form closes
 * the tool.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.formplugin.Fixture;

class PurDragBillToolPluginTest {

    /**
     * Form ids of the order and acceptance tabs; each tab key is also the key of the child view it
     * opens.
     */
    private static final String ORD = "pur_pmorderbill", ACC = "pur_pmacceptbill";
    /**
     * Filled by open with the fixture org, supplier S1, its collaboration info and order PO1.
     */
    private DynamicObject org, s, c, o;

    /**
     * Seeds data and opens the tool; when selected is true, suppliercollids is a bracketed list of
     * c's and c2's keys, otherwise null.
     */
    private ReportView open(boolean selected) {
        org = Fixture.start();
        // The channel's name and number make up the executechannel combo caption.
        Host.record("pbd_scdatachannel", "number", "CH1", "name", "内部", "connecterp", "0");
        s = Host.record("bd_supplier", "number", "S1", "status", "C", "enable", "1", "issuppcolla", "1");
        DynamicObject s2 = Host.record("bd_supplier", "number", "S2", "status", "C", "enable", "1", "issuppcolla", "0");
        // S1's info has issuppliercoll true and S2's has false, which decides which supplier the
        // tool defaults to.
        c = Host.record("pur_suppliercollinfo", "supplier", s, "issuppliercoll", true);
        Object c2 = Host.record("pur_suppliercollinfo", "supplier", s2, "issuppliercoll", false).getPkValue();
        o = Host.record("pm_purorderbill", "billno", "PO1", "remark", "r", "billstatus", "C", "supplier", s, "org", org, "biztime", new Date());
        // The acceptance bill's entry mainbillid links it to PO1, so it appears only once PO1 is
        // selected.
        Host.record(ACC, "billstatus", "C", "supplier", s, "purorg", org, "biztime", new Date(),
                "billentry", List.of(Fixture.map("mainbillid", o.getPkValue())));
        return (ReportView) Host.openForm("pur_dragbilltool", Fixture.map("suppliercollids", selected ? "[" + c.getPkValue() + "," + c2 + "]" : null));
    }

    /**
     * Renders a multi-basedata field's referenced ids as a bracketed list, matching the "[id]"
     * strings the tests build.
     */
    private String ids(FormView view, String field) {
        return view.getModel().getDataEntity().getDynamicObjectCollection(field).stream().map(r -> r.getString("fbasedataid_id")).toList().toString();
    }

    /**
     * Clicks the tab on tabap and returns the billlistap of the child view that the tab opened.
     */
    private static BillList list(ReportView tool, String tab) {
        ((Tab) tool.getControl("tabap")).click(tab);
        return tool.child(tab).getControl("billlistap");
    }

    @Test
    void defaultsOnOpen() {
        ReportView tool = open(false);
        // Without suppliercollids, queryClick stays unset after open.
        assertNull(tool.getPageCache().get("queryClick"));
        tool = open(true);
        DynamicObject data = tool.getModel().getDataEntity();
        // The combo caption is the channel name followed by its number in parentheses.
        assertEquals("内部(CH1)", ((ComboEdit) tool.getControl("executechannel")).getComboItems().get(0).getCaption().toString());
        // Defaults are entity pm_purorderbill, only S1 as supplier (S2's info has issuppliercoll
        // false), and the fixture org as purorg.
        assertEquals(List.of("pm_purorderbill", "[" + s.getPkValue() + "]", "[" + org.getPkValue() + "]"),
                List.of(data.getString("entity"), ids(tool, "supplier"), ids(tool, "purorg")));
        // The date range runs from the DateUtil start date twelve months back to the DateUtil end
        // date of today.
        assertEquals(List.of(DateUtil.formatStartDate(DateUtil.addMonth(new Date(), -12)), DateUtil.formatEndDate(new Date())),
                List.of(data.getDate("billdaterange_startdate"), data.getDate("billdaterange_enddate")));
        List<Object> columns = ((FilterGrid) tool.getControl("commonfilter")).getFilterColumns().stream().map(m -> m.get("fieldName")).toList();
        assertTrue(columns.containsAll(List.of("billno", "org.number", "org.name")));
        // The filter grid offers bill number and org fields, but not remark or supplier.number.
        assertFalse(columns.contains("remark") || columns.contains("supplier.number"));
        // When opened with ids, queryClick holds "[]".
        assertEquals("[]", tool.getPageCache().get("queryClick"));
    }

    @Test
    void pickersAreLimited() {
        ReportView tool = open(false);
        Host.record("bos_org", "number", "O2");
        // openPicker(-1) opens each lookup list; O2 and S2 are excluded, so exactly one row shows
        // in each.
        ListView sup = (ListView) ((BasedataEdit) tool.getControl("supplier")).openPicker(-1);
        ListView orgs = (ListView) ((BasedataEdit) tool.getControl("purorg")).openPicker(-1);
        assertEquals(List.of(s.getPkValue(), org.getPkValue()), List.of(sup.rows().get(0).getPkValue(), orgs.rows().get(0).getPkValue()));
        assertEquals(2, sup.rows().size() + orgs.rows().size());
    }

    @Test
    void queryChecksAndReset() {
        ReportView tool = open(false);
        tool.getModel().setValue("billdaterange_startdate", DateUtil.addMonth(new Date(), -13));
        tool.fireQuery();
        // A 13-month range and no supplier give both errors, in this order, from one query.
        assertEquals(List.of("error: 选择的业务日期范围跨度超过一年，请重新选择。", "error: 供应商未填写，请先选择。"), tool.shown);
        tool.getModel().setValue("billdaterange_startdate", new Date());
        tool.getModel().setValue("supplier", new Object[] {s.getPkValue()});
        tool.getModel().setValue("purorg", new Object[0]);
        tool.fireQuery();
        // Once a supplier is set, an empty purorg array produces the third error.
        assertEquals("error: 采购组织未填写，请先选择。", tool.shown.get(2));
        tool.getModel().setValue("purorg", new Object[] {org.getPkValue()});
        // PO1 is selected on the order tab before the switch to the acceptance tab.
        list(tool, ORD).select(o.getPkValue());
        list(tool, ACC);
        tool.fireQuery();
        // The query resets queryClick to "[]" and returns to the order tab.
        assertEquals("[]", tool.getPageCache().get("queryClick"));
        assertEquals(ORD, ((Tab) tool.getControl("tabap")).getCurrentTab());
        tool.clickItem("toolbarap", "confirminitiate");
        // After the query the order list counts as unselected, so confirm reports it.
        assertTrue(tool.shown.get(3).startsWith("message: 同步数据检查失败 | 【采购订单】列表未勾选"));
    }

    @Test
    void tabsListTheirBillsAndConfirmStartsTheSync() {
        ReportView tool = open(true);
        // With no order selected, the acceptance tab lists nothing, shows a tip, and switches back
        // to the order tab.
        assertTrue(list(tool, ACC).getRows().isEmpty());
        assertEquals("tip: 采购订单未勾选数据，请先勾选采购订单再切换页签查看单据数据。", tool.shown.get(0));
        assertEquals(ORD, ((Tab) tool.getControl("tabap")).getCurrentTab());
        // PO2 matches the defaults but is excluded by the billno = PO1 filter row added next.
        Host.record("pm_purorderbill", "billno", "PO2", "billstatus", "C", "supplier", s, "org", org, "biztime", new Date());
        ((FilterGrid) tool.getControl("commonfilter")).getFilterGridState().getFilterCondition().getFilterRow()
                .add(new Object[] {"billno", "=", "PO1"});
        BillList orders = list(tool, ORD);
        // The filter leaves only PO1.
        assertEquals(1, orders.getRows().size());
        orders.select(o.getPkValue());
        // With PO1 selected, the acceptance tab lists the one bill that references it.
        assertEquals(1, list(tool, ACC).getRows().size());
        tool.clickItem("toolbarap", "confirminitiate");
        // Confirm first fails because the order change tab has not been checked; only the first
        // line of the message is compared.
        assertEquals("message: 同步数据检查失败 | 订单变更单未执行检查，请点击【订单变更单】页签检查数据。", tool.shown.get(1).split("\n")[0]);
        // Visiting the remaining tabs runs their checks.
        for (String tab : List.of("pur_pmorderchangebill", "pur_imreceiptbill", "pur_iminbill")) {
            list(tool, tab);
        }
        tool.clickItem("toolbarap", "confirminitiate");
        // Running the queued task writes two pur_suppliercollsync rows.
        Host.runTasks();
        assertEquals(2, QueryServiceHelper.query("pur_suppliercollsync", "billid", null).size());
        // Closing the progress form also closes the tool.
        tool.child("pur_taskprogress").close();
        assertTrue(tool.isClosed());
    }
}
