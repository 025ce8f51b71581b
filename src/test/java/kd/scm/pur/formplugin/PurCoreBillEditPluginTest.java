/*
 * Tests, through one pur_check bill, that the toolbar opens the log-info and log-query forms and
 * that the status tab stays active. They also check that an edit recalculates the row and that
 * choosing a supplier or a material fills the dependent fields.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import org.junit.jupiter.api.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** 基类的功能经采购核对单（pur_check）验证。 */
class PurCoreBillEditPluginTest {

    private static FormView bill(Object... kv) {
        Fixture.start();
        return Host.openBill("pur_check", Host.record("pur_check", kv).getPkValue(), map());
    }

    @Test
    void logInfoOpensFromToolbarForThisBillOnly() {
        FormView view = bill("billno", "CK1");
        view.clickItem("bar_loginput");
        FormView log = view.child("scp_loginfo");
        assertEquals(ShowType.NonModal, log.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(map("pkidcoll", List.of(view.getModel().getDataEntity().getPkValue()), "ENTRY_KEY", "pur_check"),
                log.getFormShowParameter().getCustomParams());
        // Confirm must open nothing further, so the log form remains the only child.
        view.clickItem("bar_confirm");
        assertEquals(1, view.getChildren().size());
    }

    @Test
    void statusTabActivatedOnBindAndAfterAuditOrUnaudit() {
        FormView view = bill();
        Tab tab = view.getControl("status_tabap");
        assertEquals("tab", tab.getCurrentTab());
        // After switching to another tab, both audit and unaudit must bring the status tab back.
        for (String op : new String[] {"audit", "unaudit"}) {
            tab.click("othertab");
            view.clickItem("bar_" + op);
            assertEquals("tab", tab.getCurrentTab());
        }
    }

    @Test
    void everyEditRecalculatesAndSupplierAndMaterialFillTheirFields() {
        // bizpartner starts empty and both rows have a blank name and model, so the later fills
        // are visible.
        FormView view = bill("bizpartner", null, "materialentry", List.of(map("qty", BigDecimal.ONE, "price", BigDecimal.TEN,
                "amount", BigDecimal.ZERO, "materialname", "", "materialmodel", ""), map("materialname", "", "materialmodel", "")));
        DynamicObject partner = Host.record("bd_bizpartner", "name", "P");
        // Worked example: qty 3 × price 10 gives 30.00 at two decimals.
        view.getModel().setValue("qty", new BigDecimal("3"), 0);
        assertEquals(new BigDecimal("30.00"), view.getModel().getValue("amount", 0));
        // Choosing a supplier linked to partner P sets the header partner.
        view.getModel().setValue("supplier", Host.record("bd_supplier", "bizpartner", partner).getPkValue());
        assertEquals(partner.getPkValue(), view.getModel().getDataEntity().getDynamicObject("bizpartner").getPkValue());
        ((AbstractFormDataModel) view.getModel()).batchFillValue("material", Host.record("bd_material", "name", "螺钉", "modelnum", "M3").getPkValue(), 0, 1);
        // Both rows must show the filled material's name and model.
        for (int row = 0; row < 2; row++) {
            assertEquals("螺钉|M3", view.getModel().getValue("materialname", row) + "|" + view.getModel().getValue("materialmodel", row));
        }
    }

    @Test
    void logQueryOpensOnlyAfterSuccessfulSendLog() {
        FormView view = bill();
        view.clickItem("bar_sendlogquery");
        // With the default operation result, the log query opens with the bill id, the entity key
        // and isFromSupplier false.
        Map<String, Object> p = view.child("pur_logquery").getFormShowParameter().getCustomParams();
        assertEquals(map("pkidcoll", List.of(view.getModel().getDataEntity().getPkValue()), "ENTRY_KEY", "pur_check",
                "isFromSupplier", false), p);
        // The operation is then made to fail, so the second click must open no new form.
        Host.onOperation("sendlogquery", (entity, pks, option) -> {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        });
        view.clickItem("bar_sendlogquery");
        assertEquals(1, view.getChildren().size());
    }
}
