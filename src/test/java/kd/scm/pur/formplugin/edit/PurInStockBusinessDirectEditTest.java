/*
 * Checks how pur_instock shows and saves return bills. With businessdirect set to return, negative
 * entry quantities and amounts are shown positive in red and stored negative again on save; any
 * other direction shows values as stored. open seeds two rows: -5/-12.5, and 1 with no amount.
 */
package kd.scm.pur.formplugin.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurInStockBusinessDirectEditTest {

    static FormView open(String direct) {
        Fixture.start();
        return Host.openBill("pur_instock", Host.record("pur_instock", "businessdirect", direct, "materialentry",
                List.of(Fixture.map("qty", new BigDecimal(-5), "amount", new BigDecimal("-12.5")), Fixture.map("qty", BigDecimal.ONE))).getPkValue(),
                Fixture.map());
    }

    /**
     * Formats each row as quantity/amount so whole entries can be compared as one string.
     */
    static String values(FormView v) {
        return values(v.getModel().getDataEntity());
    }

    static String values(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry").stream().map(r -> r.get("qty") + "/" + r.get("amount")).toList().toString();
    }

    /**
     * All 34 cell styles are red, the values are flipped to positive, and the grid shows sums. The
     * flip does not mark the model as changed.
     */
    @Test
    void returnBillShownRedWithPositiveValues() {
        FormView v = open("return");
        EntryGrid g = v.getControl("materialentry");
        assertEquals(34, g.getCellStyles().size());
        assertTrue(g.getCellStyles().stream().allMatch(s -> "#ff0000".equals(s.getForeColor())));
        assertEquals("[5/12.5, 1/0]", values(v));
        assertTrue(g.isSummed());
        assertFalse(v.getModel().isDataChanged());
    }

    /**
     * Both the edited 7 and the untouched 1 are saved negative, then shown positive again after
     * the save.
     */
    @Test
    void returnBillSavedWithItsSignAndShownPositiveAgain() {
        FormView v = open("return");
        v.getModel().setValue("qty", new BigDecimal(7), 0);
        v.invokeOperation("save");
        assertEquals("[-7/-12.5, -1/0]", values(BusinessDataServiceHelper.loadSingle(v.getModel().getDataEntity().getPkValue(), "pur_instock")));
        assertEquals("[7/12.5, 1/0]", values(v));
        assertFalse(v.getModel().isDataChanged());
    }

    /**
     * A normal bill gets no cell styles and keeps its negative values.
     */
    @Test
    void otherDirectionsShownAsStored() {
        FormView v = open("normal");
        assertTrue(((EntryGrid) v.getControl("materialentry")).getCellStyles().isEmpty());
        assertEquals("[-5/-12.5, 1/0]", values(v));
    }
}
