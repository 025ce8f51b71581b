/*
 * Tests the purchase data-upgrade form, where each button click writes default values into old
 * records and reports when it is done. The first test sets up records that are missing values: an
 * enabled config of type "cqscm", a default business type and line type, six purchase bills with
 * no business type or line type, a stock record with no org, and an invoice whose entry check
 * number is empty. It then clicks all eleven buttons and reloads each record to check what was
 * saved. The second test shows the tips that appear when the config or the default types are
 * missing.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import org.junit.jupiter.api.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

class PurLinetypeBusitypeUpgradePluginTest {

    /**
     * Six button keys, clicked in this order; with DATA they make up the eleven clicks counted in
     * the first test.
     */
    private static final String[] LINE = {"purorderupgarde", "purreceiptupgarde", "purinstockupgarde", "purreturnupgarde",
        "purcheckupgarde", "purinvioceupgarde"};
    /**
     * Five more button keys; the second test clicks only the first of them.
     */
    private static final String[] DATA = {"discounttypeupgarde", "actcheckupgarde", "purstockorgupgarde",
        "purinvchecknoupgarde", "purinvinvoiceupgarde"};

    /**
     * Reloads by primary key and entity name, so the assertions read what the upgrade saved rather
     * than the object built before the clicks.
     */
    private static DynamicObject load(DynamicObject old) {
        return BusinessDataServiceHelper.loadSingle(old.getPkValue(), old.getDataEntityType().getName());
    }

    @Test
    void eachButtonUpgradesItsOldRecordsAndReports() {
        Fixture.start();
        // Enabled config of type "cqscm"; the second test shows that without it the last line-type
        // button only shows a tip.
        Host.record("scm_apiconfig", "type", "cqscm", "enable", true);
        Object biz = Host.record("bd_biztype", "isdefault", true).getPkValue();
        Host.record("bd_linetype", "isdefault", true);
        Object sup = Host.record("bd_supplier").getPkValue(), mat = Host.record("bd_material").getPkValue();
        Object org = Host.record("bos_org").getPkValue();
        List<DynamicObject> bills = new ArrayList<>();
        // Each bill gets a null business type and one entry row with a null line type; the row's
        // price of 10 is expected back as actcheckprice on the fifth bill, pur_check.
        for (String e : new String[] {"pur_order", "pur_receipt", "pur_instock", "pur_return", "pur_check", "pur_invoice"}) {
            bills.add(Host.record(e, "businesstype", null, "org", org, "supplier", sup, "materialentry", List.of(map("linetype", null,
                    "material", mat, "dctrate", BigDecimal.ONE, "price", BigDecimal.TEN))));
        }
        // The stock record has no org; after the upgrade it must hold the org created above.
        DynamicObject stock = Host.record("pur_stock", "supplier", sup, "material", mat, "org", null);
        // Header check number "CK" is expected to be copied into the empty entry field, and
        // invtype "01" should resolve to the invoice type numbered "01".
        DynamicObject inv = Host.record("pur_invoice", "checkbillno", "CK", "invtype", "01", "entryentity1", List.of(map("checkbillno1", "")));
        // Created after the invoice but before any click, so it exists by the time the buttons
        // run.
        Host.record("bd_invoicetype", "number", "01");
        FormView view = Host.openForm("pur_dataupgrade", map());
        List.of(LINE).forEach(view::click);
        List.of(DATA).forEach(view::click);
        // Every click must report success once: 6 + 5 = 11 messages.
        assertEquals(11, view.shown.stream().filter("success: 旧数据升级执行完毕"::equals).count());
        for (DynamicObject bill : bills) {
            DynamicObject row = load(bill).getDynamicObjectCollection("materialentry").get(0);
            // getLong reads the business type reference as its primary key, which is compared with
            // the default type's key.
            assertEquals(biz, load(bill).getLong("businesstype"));
            assertNotNull(row.get("linetype"));
            assertEquals("A", row.getString("discounttype"));
        }
        // compareTo is used instead of equals so that a stored 10.00 still matches 10, since scale
        // is ignored.
        assertEquals(0, BigDecimal.TEN.compareTo(load(bills.get(4)).getDynamicObjectCollection("materialentry").get(0)
                .getBigDecimal("actcheckprice")));
        assertEquals(org, load(stock).getLong("org"));
        assertEquals("CK", load(inv).getDynamicObjectCollection("entryentity1").get(0).getString("checkbillno1"));
        assertNotNull(load(inv).get("invoicetype"));
    }

    @Test
    void lineTypeUpgradesNeedOwnSupplyChainConfigAndDefaultTypes() {
        Fixture.start();
        FormView view = Host.openForm("pur_dataupgrade", map());
        List.of(LINE).forEach(view::click);
        view.click(DATA[0]);
        // Seven clicks with no config give seven messages, one per click.
        assertEquals(7, view.shown.size());
        // The sixth message, from the last line-type button, is the tip; the following data button
        // still reports success without the config.
        assertEquals("tip: 只升级星瀚，EAS和星空不升级", view.shown.get(5));
        assertEquals("success: 旧数据升级执行完毕", view.shown.get(6));
        // Once the config exists, the first line-type button moves on to the next check and fails
        // because no default business or line type exists.
        Host.record("scm_apiconfig", "type", "cqscm", "enable", true);
        view.click(LINE[0]);
        assertEquals("tip: 没有默认的业务类型或行类型，无法升级。", view.shown.get(7));
    }
}
