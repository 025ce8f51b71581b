/*
 * Checks the pur_pmorderbill list filtered by supplier, purchase org, bill-date range and a custom
 * QFilter. It also checks that the list reloads, keeping its selection, after a child form with a
 * close callback to its plugin closes. The helpers share the fields s and org, which the test sets
 * before its first call to order.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.formplugin.Fixture;

class PurPmOrderDataPluginTest {

    private DynamicObject s, org;

    /**
     * Records a pm_purorderbill for supplier s with the given org, date and billstatus.
     */
    private DynamicObject order(String no, DynamicObject orgOf, Date time, String status) {
        return Host.record("pm_purorderbill", "billno", no, "billstatus", status, "supplier", s, "org", orgOf, "biztime", time);
    }

    private static List<String> billnos(FormView view) {
        return ((BillList) view.getControl("billlistap")).getRows().stream().map(r -> r.getString("billno")).toList();
    }

    @Test
    void listsAuditedOrdersOfTheToolsFiltersAndRefreshesAfterAChildCloses() {
        org = Fixture.start();
        s = Host.record("bd_supplier", "number", "S1");
        Date now = new Date();
        DynamicObject a1 = order("A1", org, now, "C");
        order("A2", org, now, "B");
        order("A3", Host.record("bos_org", "number", "O2"), now, "C");
        // The range runs from one month before now to one month after, so A4 and A5, each two
        // months out, fall outside it.
        order("A4", org, DateUtil.addMonth(now, -2), "C");
        order("A5", org, DateUtil.addMonth(now, 2), "C");
        order("A6", org, now, "C");
        String f = "yyyy-MM-dd HH:mm:ss";
        // The custom filter arrives as JSON and drops A6. A2 is left out by its billstatus B and
        // A3 by its other org.
        FormView view = Host.openForm("pur_pmorderbill", Fixture.map("supplierids", "[" + s.getPkValue() + "]",
                "purorgids", "[" + org.getPkValue() + "]", "billdaterangestart", DateUtil.date2str(DateUtil.addMonth(now, -1), f),
                "billdaterangeend", DateUtil.date2str(DateUtil.addMonth(now, 1), f),
                "customqfilter", SerializationUtils.toJsonString(new QFilter("billno", "!=", "A6"))));
        assertEquals(List.of("A1"), billnos(view));
        ((BillList) view.getControl("billlistap")).select(a1.getPkValue());
        // A7 is added after the list has loaded, so it appears only once the list refreshes.
        order("A7", org, now, "C");
        FormShowParameter child = new FormShowParameter();
        child.setFormId("child");
        child.setCloseCallBack(new CloseCallBack(view.getPlugins().get(0), "any"));
        view.showForm(child);
        view.child("child").close();
        assertEquals(List.of("A1", "A7"), billnos(view));
        assertEquals(a1.getPkValue(), ((BillList) view.getControl("billlistap")).getSelectedRows().get(0).getPrimaryKeyValue());
        // With no parameters the list shows nothing.
        assertTrue(billnos(Host.openForm("pur_pmorderbill", Fixture.map())).isEmpty());
    }
}
