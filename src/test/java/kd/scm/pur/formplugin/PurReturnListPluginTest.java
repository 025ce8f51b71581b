/*
 * Tests the purchase return list: negative entry quantities and amounts are shown as positive, and
 * the first summary totals 2 + 3 = 5. A list opened with opensource "batchReturn" gets "13" as the
 * default of its first filter column, but when the same params open it as a lookup, that default
 * is empty.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class PurReturnListPluginTest {

    @Test
    void returnQuantitiesAmountsAndTotalsShowPositive() {
        Fixture.start();
        // Quantities -2 and -3, amounts -9.5 and 1; the positive amount 1 is shown unchanged.
        Host.record("pur_return", "billno", "T1", "materialentry", List.of(Map.of("qty", new BigDecimal(-2), "locamount", new BigDecimal("-9.5")),
                Map.of("qty", new BigDecimal(-3), "locamount", BigDecimal.ONE)));
        ListView list = Host.openList("pur_return", null);
        assertEquals(List.of("2 9.5", "3 1"), list.rows().stream().map(r -> r.get("materialentry.qty") + " " + r.get("materialentry.locamount")).toList());
        // 5 matches the sum of the quantities shown as positive; the amounts would give 10.5.
        assertEquals(new BigDecimal(5), ((BillList) list.getControl("billlistap")).getSummaryResults().get(0).getNumberPrecision().getResult());
    }

    @Test
    void batchReturnDefaultsTheBillDateUnlessLookedUp() {
        Fixture.start();
        Map<String, Object> params = Fixture.map("opensource", "batchReturn");
        assertEquals(List.of("13"), Host.openList("pur_return", params).getFilterColumns().get(0).getDefaultValues());
        // Same params, but opened as a lookup through ListShowParameter.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pur_return");
        p.setLookUp(true);
        p.setCustomParams(params);
        assertEquals(List.of(), ((ListView) FormView.open(p, null)).getFilterColumns().get(0).getDefaultValues());
    }
}
