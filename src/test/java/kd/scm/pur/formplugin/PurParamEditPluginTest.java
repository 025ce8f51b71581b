/*
 * Tests the purchase parameter form, which is opened on the scm_appparam record with a fixed
 * paramid. It covers default statuses, panel visibility and locking driven by ERP config and data
 * channels, the database-link picker filter, the confirm shown when the ERP choice changes,
 * several field rules, and copying a saved link to data channels. Each test first stores the
 * parameter record through params and only then opens the form, so the plugin starts from those
 * stored values.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

class PurParamEditPluginTest {

    /**
     * Used both as the stored paramid and as the form's paramid, so the opened form finds the
     * stored record; PurSaloutstockEditPluginTest stores the same id.
     */
    private static final String PID = "eae607fb000143ac";

    /**
     * Puts "paramid" and PID in front of the given key/value pairs, stores the record, then opens
     * the form.
     */
    private static FormView params(Object... kv) {
        List<Object> all = new ArrayList<>(List.of("paramid", PID));
        all.addAll(List.of(kv));
        Host.record("scm_appparam", all.toArray());
        return Host.openForm("scm_appparam", map("paramid", PID));
    }

    private static Object value(FormView view, String key) {
        return view.getModel().getValue(key);
    }

    @Test
    void newParametersGetStatusDefaultsOnlyWithOwnSupplyChainConfig() {
        Fixture.start();
        // Without the cqscm config, recbillstatus stays null, but isautoreceive still fills
        // autocreatebilltype with "receiptbill".
        FormView view = params("connecterp", "0", "isautoreceive", true);
        assertEquals("null|receiptbill", value(view, "recbillstatus") + "|" + value(view, "autocreatebilltype"));
        // Second case, after another Fixture.start() and with the enabled config: all three
        // statuses default to "A", and the stored "other" is kept rather than replaced.
        Fixture.start();
        Host.record("scm_apiconfig", "type", "cqscm", "enable", true);
        view = params("connecterp", "0", "isautoreceive", true, "autocreatebilltype", "other");
        assertEquals("A|A|A|other", value(view, "recbillstatus") + "|" + value(view, "insbillstatus") + "|"
                + value(view, "acceptbillstatus") + "|" + value(view, "autocreatebilltype"));
    }

    @Test
    void panelsFollowEasConfigAndErpChoiceAndErpFieldsLockWithSeveralChannels() {
        Fixture.start();
        // connecterp "eas" alone is not enough; with no eas config, every EAS panel stays hidden.
        FormView view = params("connecterp", "eas");
        String[] panels = {"easapinvoiceflex", "flexenable_easap", "flexpanelaptax", "flexpanelap3"};
        assertEquals(Set.of(false), Set.copyOf(Arrays.stream(panels).map(view::isVisible).toList()));
        assertTrue(view.isEnabled("connecterp") && view.isEnabled("iscblink"));
        Fixture.start();
        Host.record("scm_apiconfig", "type", "eas", "enable", true);
        // One order with two distinct channel ids counts as several channels, which locks both
        // connecterp and iscblink.
        Host.record("pur_order", "materialentry", List.of(map("jointdatachannelid", "1"), map("jointdatachannelid", "2")));
        // The panels show even though connecterp is "0", so they follow the enabled eas config
        // rather than the field.
        view = params("connecterp", "0");
        assertEquals(Set.of(true), Set.copyOf(Arrays.stream(panels).map(view::isVisible).toList()));
        assertFalse(view.isEnabled("connecterp") || view.isEnabled("iscblink"));
    }

    @Test
    void linkPickerFilteredByDatabaseTypeOfTheErpAndClosedWithoutErp() {
        Fixture.start();
        // Three links of different database types; the k3cloud one never appears in the cases
        // checked below.
        Object eas = Host.record("isc_database_link", "database_type", "eas").getPkValue();
        Object self = Host.record("isc_database_link", "database_type", "self").getPkValue();
        Host.record("isc_database_link", "database_type", "k3cloud");
        FormView view = params();
        BasedataEdit link = view.getControl("iscblink");
        // With no connecterp stored, the picker does not open and the call returns null.
        assertNull(link.openPicker(-1));
        // "eas" picks the eas link, while "0" and "other" both pick the self link. The value is
        // set on the data entity directly, which bypasses the change confirm.
        for (Object[] c : new Object[][] {{"eas", eas}, {"0", self}, {"other", self}}) {
            view.getModel().getDataEntity().set("connecterp", c[0]);
            assertEquals(List.of(c[1]), ((ListView) link.openPicker(-1)).rows().stream().map(DynamicObject::getPkValue).toList());
        }
    }

    @Test
    void changingErpAsksFirstThenClearsTheLinkOrRestoresTheOldErp() {
        Fixture.start();
        Object link = Host.record("isc_database_link").getPkValue();
        FormView view = params("connecterp", "eas", "iscblink", link);
        // Changing the ERP while a link is set asks for confirmation first; the old ERP's panel
        // stays visible until the answer is given.
        view.getModel().setValue("connecterp", "0");
        assertTrue(view.shown.get(0).startsWith("confirm: 切换\"连接ERP系统\"会对现连接系统未完成的订单造成数据错乱"));
        assertTrue(view.isVisible("flexpanelap3"));
        // Cancel puts back "eas" and keeps the link.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("eas", value(view, "connecterp"));
        assertNotNull(value(view, "iscblink"));
        view.getModel().setValue("connecterp", "k3cloud");
        // Yes keeps "k3cloud" and clears the link.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("k3cloud", value(view, "connecterp"));
        assertNull(value(view, "iscblink"));
        view.getModel().setValue("iscblink", link);
        // Changing to null clears the link without another confirm, so the shown count stays at 2.
        view.getModel().setValue("connecterp", null);
        assertNull(value(view, "iscblink"));
        assertEquals(2, view.shown.size());
        view.getModel().setValue("connecterp", "eas");
        // Cancel here restores the previous value, which is null.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertNull(value(view, "connecterp"));
    }

    @Test
    void fieldRulesStatusesKeptAutoReceiveTypeInvoiceCloudVersionAndLinkDefaults() {
        Fixture.start();
        FormView view = params("recbillstatus", "B", "isenableinvcloud", true, "invoicecloudxh", "aws");
        // Clearing recbillstatus keeps the stored "B".
        view.getModel().setValue("recbillstatus", null);
        view.getModel().setValue("isautoreceive", true);
        // Turning the invoice cloud off resets the version from "aws" to "xh".
        view.getModel().setValue("isenableinvcloud", false);
        assertEquals("B|receiptbill|xh", value(view, "recbillstatus") + "|" + value(view, "autocreatebilltype") + "|"
                + value(view, "invoicecloudxh"));
        // connecterp is set without the change event; picking a link afterwards defaults
        // insbillstatus to "A".
        view.getModel().getDataEntity().set("connecterp", "0");
        view.getModel().setValue("iscblink", Host.record("isc_database_link").getPkValue());
        assertEquals("A", value(view, "insbillstatus"));
        // Turning the invoice cloud back on and choosing "aws" is expected to leave an
        // isc_apic_script record with empty schemas and apis.
        view.getModel().setValue("isenableinvcloud", true);
        view.getModel().setValue("invoicecloudxh", "aws");
        assertEquals("{\"schemas\": [], \"apis\": []}\n", BusinessDataServiceHelper.loadSingle("isc_apic_script", "content",
                new kd.bos.orm.query.QFilter("number", "=", "ISC_APIC_SCRIPT.json").toArray()).getString("content"));
    }

    @Test
    void savedLinkCopiedToTheErpChannelsOnRelease() {
        Fixture.start();
        // Two channels share the old link: one for ERP "eas" and one for "0".
        DynamicObject old = Host.record("isc_database_link");
        Object link = Host.record("isc_database_link").getPkValue();
        Object c1 = Host.record("pbd_scdatachannel", "connecterp", "eas", "isclink", old).getPkValue();
        Object other = Host.record("pbd_scdatachannel", "connecterp", "0", "isclink", old).getPkValue();
        List<Object> defaults = new ArrayList<>();
        // Records the keys passed to setdefaultchannel instead of running the real operation.
        Host.onOperation("setdefaultchannel", (entity, pks, option) -> {
            defaults.addAll(List.of(pks));
            return new OperationResult();
        });
        FormView view = params("connecterp", "eas");
        view.getModel().setValue("iscblink", link);
        // The assertions run after the save and the close, when the new link has reached only the
        // eas channel; the "0" channel keeps the old link, and only c1 is made the default.
        view.invokeOperation("save");
        view.close();
        assertEquals(link, BusinessDataServiceHelper.loadSingle(c1, "pbd_scdatachannel").get("isclink_id"));
        assertEquals(old.getPkValue(), BusinessDataServiceHelper.loadSingle(other, "pbd_scdatachannel").get("isclink_id"));
        assertEquals(List.of(c1), defaults);
    }
}
