/*
 * Tests the order change form. A goods business type shows the goods fields and makes material
 * optional; a non-goods type, or no type at all, keeps material required. The supplier-confirm and
 * refresh buttons act silently while the stored bill is audited, then show tips once the stored
 * status changes or the bill is deleted.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Host;

class PurScpPromiseDateChangeEditPluginTest {

    private static FormView open(Object... kv) {
        // Stores a change bill from the given pairs and opens it by primary key.
        return Host.openBill("scp_ordchange", Host.record("scp_ordchange", kv).getPkValue(), map());
    }

    @Test
    void goodsBusinessTypeShowsGoodsFieldsAndMakesMaterialOptional() {
        Fixture.start();
        for (boolean goods : new boolean[] {true, false}) {
            FormView view = open("businesstype", Host.record("bd_biztype", "isgoods", goods));
            assertEquals(!goods, ((BasedataEdit) view.getControl("material")).isMustInput());
            for (String key : List.of("goods", "goodsname", "goodsmodel")) {
                assertEquals(goods, view.isVisible(key));
            }
        }
        // A bill with no business type still requires material.
        assertTrue(((BasedataEdit) open().getControl("material")).isMustInput());
    }

    @Test
    void confirmAndRefreshRefusedOnceTheStoredBillIsNoLongerAudited() {
        Fixture.start();
        FormView view = open("billstatus", "C");
        view.clickItem("bar_supchangeconfirm");
        view.clickItem("bar_refresh");
        assertTrue(view.shown.isEmpty());
        // Stores status B under the form's id while the open form still holds C.
        DynamicObject stored = Host.record("scp_ordchange", "id", view.getModel().getDataEntity().getPkValue(), "billstatus", "B");
        view.clickItem("bar_supchangeconfirm");
        DeleteServiceHelper.delete("scp_ordchange", new QFilter("id", "=", stored.getPkValue()).toArray());
        view.clickItem("bar_refresh");
        // The first tip comes from the confirm after the status change; the second comes from the
        // refresh after the delete.
        assertEquals(List.of("tip: 数据已不存在，请刷新页面。", "tip: 你要读取的数据不存在。"), view.shown);
    }
}
