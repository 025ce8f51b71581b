/*
 * Tests for the pur_check bill form, each opening a bill built from the given fields. They cover
 * toolbar visibility by cfmstatus, locked price fields on gift rows, and recalculation of a row
 * and the total from a price. They also cover refusal of a unit discount above the price,
 * hyperlink routing to source bills, and reloading after submit.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import org.junit.jupiter.api.Test;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class PurCheckEditPluginTest {

    /**
     * Each call resets the store through Fixture.start, so calling it twice in one test discards
     * the records of the first bill.
     */
    private static FormView bill(Object... kv) {
        Fixture.start();
        return Host.openBill("pur_check", Host.record("pur_check", kv).getPkValue(), map());
    }

    private static Object pk(String entity, Object... kv) {
        return Host.record(entity, kv).getPkValue();
    }

    /**
     * Built from the string form so the scale is exact. For example, dec("5.5") has scale 1.
     */
    private static BigDecimal dec(Object v) {
        return new BigDecimal(v.toString());
    }

    @Test
    void confirmAndAuditHiddenOnceConfirmed() {
        FormView view = bill();
        assertTrue(view.isVisible("bar_confirm") && view.isVisible("bar_audit"));
        view = bill("cfmstatus", "B");
        assertFalse(view.isVisible("bar_confirm") || view.isVisible("bar_audit"));
    }

    @Test
    void giftRowsHaveTheirCheckPricesAndAmountsLocked() {
        // Row 0 is an ordinary line and row 1 a gift line.
        FormView view = bill("materialentry", List.of(map("ispresent", false), map("ispresent", true)));
        for (String f : new String[] {"actcheckprice", "actchecktaxprice", "actcheckamount", "actchecktaxamount"}) {
            assertTrue(view.isEnabled(f, 0));
            assertFalse(view.isEnabled(f, 1));
        }
    }

    @Test
    void editingAPriceRecalculatesTheRowAndTheTotal() {
        // Worked example: a tax price of 11.3 at a 13% rate gives a price of 11.3 / 1.13 =
        // 10.000000. The row amount is 2 × 11.3 = 22.60, and the total is 22.60 + 5.5 = 28.1.
        FormView view = bill("taxtype", "1", "materialentry", List.of(
                map("qty", dec(2), "taxrate", dec(13), "actchecktaxamount", dec(0)), map("actchecktaxamount", dec("5.5"))));
        view.getModel().setValue("actchecktaxprice", dec("11.3"), 0);
        assertEquals(dec("10.000000"), view.getModel().getValue("actcheckprice", 0));
        assertEquals(dec("22.60"), view.getModel().getValue("actchecktaxamount", 0));
        assertEquals(0, dec("28.1").compareTo((BigDecimal) view.getModel().getValue("sumtaxamount")));
    }

    @Test
    void unitDiscountAbovePriceIsRefusedAndRolledBack() {
        Object[][] cases = {{"3", "actcheckprice", "单价。"}, {"1", "actchecktaxprice", "含税单价。"}};
        for (Object[] c : cases) {
            // Row 0 is a normal line priced at 20 and row 1 is a gift. Both use discount type B
            // with dctrate 12.
            FormView view = bill("taxtype", c[0], "materialentry", List.of(map("qty", dec(1),
                    "discounttype", "B", "dctrate", dec(12), c[1], dec(20)), map("ispresent", true, "discounttype", "B", "dctrate", dec(12))));
            view.getModel().setValue((String) c[1], dec(10), 0);
            view.getModel().setValue((String) c[1], dec(10), 1);
            // Setting row 0 to 10, below the discount of 12, shows one tip and reverts to 20. The
            // gift row accepts 10 without any tip.
            assertEquals(List.of("tip: 折扣方式为单位折扣额时，单位折扣(率)不能大于" + c[2]), view.shown);
            assertEquals(0, dec(20).compareTo((BigDecimal) view.getModel().getValue((String) c[1], 0)));
            assertEquals(0, dec(10).compareTo((BigDecimal) view.getModel().getValue((String) c[1], 1)));
        }
    }

    @Test
    void entryHyperlinkOpensTheSourceBillOfTheClickedRow() {
        // The rows hold X1, a return R9 from scp_return, order number PO9, S1, a comma list T1,T2,
        // and NO, which has no record.
        FormView view = bill("materialentry", List.of(map("inbillno", "X1"), map("inbillno", "R9",
                "srcbilltype", "scp_return"), map("pobillno", "PO9"), map("outbillno", "S1"), map("outbillno", "T1,T2"),
                map("outbillno", "NO")));
        // X1 exists both as a pur_receipt with isreturn 1 and as a pur_return. The receipt is
        // expected, opened as pur_receipt_return.
        Object rr = pk("pur_receipt", "billno", "X1", "isreturn", "1"), ret = pk("pur_return", "billno", "R9");
        pk("pur_return", "billno", "X1");
        Object so = pk("pur_saloutstock", "billno", "S1");
        pk("pur_salreturn", "billno", "T1", "origin", "2");
        pk("pur_salreturn", "billno", "T2", "origin", "1", "billstatus", "C");
        pk("pur_salreturn", "billno", "T3", "origin", "2");
        EntryGrid grid = view.getControl("materialentry");
        String[] fields = {"inbillno", "inbillno", "pobillno", "outbillno", "outbillno", "outbillno"};
        for (int i = 0; i < fields.length; i++) {
            grid.clickHyperLink(fields[i], i);
        }
        List<FormView> opened = view.getChildren();
        // The first three clicks open single bills by id. The T1,T2 click opens a list of those
        // numbers, which leaves out T3.
        assertEquals(List.of("pur_receipt_return" + rr, "pur_return" + ret, "pur_saloutstock" + so), opened.subList(0, 3).stream()
                .map(v -> v.getFormShowParameter().getFormId() + ((BillShowParameter) v.getFormShowParameter()).getPkId()).toList());
        assertEquals("X1", opened.get(0).getModel().getValue("billno"));
        assertEquals(List.of("T1", "T2"), ((ListView) opened.get(3)).rows().stream().map(r -> r.getString("billno")).toList());
        // PO9 and NO have no record, so each shows a not-found message instead of opening a form.
        assertEquals(List.of("message: 单据PO9不存在。", "message: 单据NO不存在。"), view.shown);
    }

    @Test
    void billReloadedFromTheStoreAfterSubmit() {
        FormView view = bill();
        DynamicObject before = view.getModel().getDataEntity();
        view.clickItem("bar_submit");
        // After submit, the model holds a different object read back from the store, carrying
        // status B.
        assertNotSame(before, view.getModel().getDataEntity());
        assertEquals("B", view.getModel().getDataEntity().getString("billstatus"));
    }
}
