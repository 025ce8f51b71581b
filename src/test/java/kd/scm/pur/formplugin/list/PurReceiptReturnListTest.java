/*
 * Tests the receipt-return list and provides the open and nos helpers that other list tests reuse.
 * Only returns are listed, and their negative entry quantities are shown as positive values that
 * the quantity summary adds up. Under app mal only returns of the permitted org remain. Opened
 * from batchReturn, the first filter column gets a default value unless the list is a lookup.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurReceiptReturnListTest {

    private static final String F = "pur_receipt_return";

    /**
     * Opens a list of the given form with the given app, lookup flag and custom params; app and
     * params may be null.
     */
    static ListView open(String form, String app, boolean lookUp, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(form);
        p.setAppId(app);
        p.setLookUp(lookUp);
        p.setCustomParams(params);
        return (ListView) FormView.open(p, null);
    }

    /**
     * Returns the billno of each list row in display order.
     */
    static List<Object> nos(ListView list) {
        return list.rows().stream().map(r -> r.get("billno")).toList();
    }

    @Test
    void listsReturnsPositiveAndUnderMallOnlyThoseOfPermittedOrgs() {
        DynamicObject org = Fixture.start(), org2 = Host.record("bos_org"), m = Host.record("bd_material", "name", "螺钉");
        // Each row is billno, isreturn, org and entry qty; R2 is not a return, and R3 uses a
        // second org.
        Object[][] bills = {{"R1", "1", org, -5}, {"R2", "0", org, 3}, {"R3", "1", org2, -1}};
        for (Object[] b : bills) {
            Host.record("pur_receipt", "billno", b[0], "isreturn", b[1], "org", b[2], "origin", "1", "billstatus", "C",
                    "materialentry", List.of(Map.of("qty", new BigDecimal((Integer) b[3]), "material", m)));
        }
        ListView list = open(F, null, false, null);
        // Quantities -5 and -1 come back as 5 and 1, with the material name taken from the entry.
        assertEquals(List.of("R1 5 螺钉", "R3 1 螺钉"), list.rows().stream()
                .map(r -> r.get("billno") + " " + r.get("materialentry.qty") + " " + r.get("materialentry.materialnametext")).toList());
        // The summary is 5 + 1 = 6, so it is computed on the positive quantities.
        assertEquals(new BigDecimal(6), ((BillList) list.getControl("billlistap")).getSummaryResults().get(0).getNumberPrecision().getResult());
        // Under app mal, R3 of the second org drops out.
        assertEquals(List.of("R1"), nos(open(F, "mal", false, null)));
    }

    @Test
    void batchReturnDefaultsTheBillDateUnlessLookedUp() {
        Fixture.start();
        Host.record("pur_receipt", "billno", "R1", "isreturn", "1", "origin", "2");
        Map<String, Object> params = Fixture.map("opensource", "batchReturn");
        ListView list = open(F, null, false, params);
        // The batchReturn source gives the first filter column a default, and R1 is still listed
        // with it.
        assertEquals(List.of("13"), list.getFilterColumns().get(0).getDefaultValues());
        assertEquals(List.of("R1"), nos(list));
        // Opened as a lookup, the same params leave that filter column without defaults.
        assertEquals(List.of(), open(F, null, true, params).getFilterColumns().get(0).getDefaultValues());
    }
}
