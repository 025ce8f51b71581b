/*
 * Tests the mall reconciliation filter form. bar_check creates one check order per sub-order of
 * the mall orders under the chosen payment bill. It then opens the pur_thirdcheckorder list with
 * the form's custom params, with billno replaced by the payment bill number and with purorg added;
 * it returns the same map and closes when the list closes, unless it was opened with a status
 * param. Further tests cover each picker's filter and the caption and platform list when the form
 * is opened under app "mal".
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class ThirdDataFilterPluginTest {

    private static final String FORM = "pur_thirddatafilter";

    /**
     * Opens a field's picker and returns the primary keys of its rows.
     */
    private static List<Object> picker(FormView v, String key) {
        ListView list = (ListView) ((BasedataEdit) v.getControl(key)).openPicker(-1);
        return list.rows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void checkGeneratesCheckOrdersOpensTheirListAndClosesAfterIt() {
        Object org = Fixture.start().getPkValue();
        DynamicObject pay = Host.record("mal_paymentbill", "number", "PAY1", "source", "jd");
        // One jd mall order under payment bill PAY1, with sub-order S-1.
        Host.record("mal_ecorder", "paymentbillno", "PAY1", "suborderid", "S-1", "platform", "jd");
        // The "old" billno is expected to be replaced by PAY1, while "k" passes through unchanged.
        FormView v = Host.openForm(FORM, Fixture.map("k", "v", "billno", "old"));
        v.getModel().setValue("srctype", "jd");
        v.getModel().setValue("paymentbillno", pay.getPkValue());
        // The org field takes an array; purorg comes back as a list.
        v.getModel().setValue("org", new Object[] {org});
        v.clickItem("bar_check");
        assertEquals(List.of("S-1"), QueryServiceHelper.query("pur_thirdcheckorder", "childbillno", null).stream()
                .map(r -> r.get("childbillno")).toList());
        FormView list = v.child("pur_thirdcheckorder");
        Object params = Fixture.map("k", "v", "billno", "PAY1", "purorg", List.of(org));
        assertEquals(params, list.getFormShowParameter().getCustomParams());
        assertEquals(params, v.getReturnData());
        // Closing the child list also closes the filter.
        list.close();
        assertTrue(v.isClosed());
    }

    @Test
    void listOpensOnlyAfterCheckSucceedsAndStatusKeepsTheFilterOpen() {
        Fixture.start();
        FormView v = Host.openForm(FORM, Fixture.map("status", "view"));
        // A failing check operation means no list is opened.
        Host.onOperation("check", (e, pks, o) -> {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        });
        v.clickItem("bar_check");
        assertNull(v.child("pur_thirdcheckorder"));
        // With a check that succeeds, the list opens without billno, and no check order is stored.
        Host.onOperation("check", (e, pks, o) -> new OperationResult());
        v.clickItem("bar_check");
        FormView list = v.child("pur_thirdcheckorder");
        assertNull(list.getFormShowParameter().getCustomParams().get("billno"));
        assertFalse(QueryServiceHelper.exists("pur_thirdcheckorder", null));
        list.close();
        // Opening with a status param keeps the filter open after the list closes.
        assertFalse(v.isClosed());
    }

    @Test
    void pickersShowSourcesPaymentBillsPermittedOrgsAndMallBizTypes() {
        Object org = Fixture.start().getPkValue(), org2 = Host.record("bos_org", "number", "O2").getPkValue();
        Host.record("mal_paymentbill", "number", "PAY1", "source", "jd");
        Object suning = Host.record("mal_paymentbill", "number", "PAY2", "source", "suning").getPkValue();
        Object b1 = Host.record("bd_biztype", "number", "B1").getPkValue(), b2 = Host.record("bd_biztype", "number", "B2").getPkValue();
        FormView v = Host.openForm(FORM, null);
        // srctype "suning" limits the payment bills to PAY2.
        v.getModel().setValue("srctype", "suning");
        assertEquals(List.of(suning), picker(v, "paymentbillno"));
        assertEquals(List.of(org), picker(v, "settleorg"));
        assertEquals(List.of(org), picker(v, "org"));
        // Without a bill-type mapping, every business type is offered.
        assertEquals(List.of(b1, b2), picker(v, "businesstype"));
        // Mapping the mal_order bill type to B1 narrows the business-type picker to B1.
        Host.record("scm_billbiztype", "billentity", "mal_order", "billtype", ThirdDataFilterPlugin.MALORDER_BILLTYPE_ID, "biztype", b1);
        // An allorg permission for user 1 widens the settlement-org picker to both orgs.
        Host.record("perm_userorg", "user", 1L, "org", org, "allorg", true);
        assertEquals(List.of(b1), picker(v, "businesstype"));
        assertEquals(List.of(org, org2), picker(v, "settleorg"));
    }

    @Test
    void firstStateUnderMallHasCaptionAndOpenedPlatformsOnly() {
        Fixture.start();
        // openedemal "zkh,jd" sets the platform combo items, in that order.
        Host.record("scm_appparam", "paramid", "mal", "openedemal", "zkh,jd", "defaultmalversion", true);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setAppId("mal");
        FormView v = FormView.open(p, null);
        assertEquals(List.of("command: setCaption [电商对账]"), v.shown);
        assertEquals(List.of("zkh", "jd"), ((ComboEdit) v.getControl("srctype")).getComboItems().stream().map(ComboItem::getValue).toList());
        assertFalse(v.getModel().isDataChanged());
        // Opened without app "mal", the form sets no caption.
        assertEquals(List.of(), Host.openForm(FORM, null).shown);
    }
}
