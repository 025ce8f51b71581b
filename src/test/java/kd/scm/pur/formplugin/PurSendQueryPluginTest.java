/*
 * Tests the delivery query dialog, which is preset from its customfilter param. bar_query returns
 * a map of filter values and closes; when "to" is earlier than "from", it shows a message and
 * stays open. With nothing passed, the delivery range runs from two months back to one month
 * ahead, and the default channel is used unless one is passed. The channel field shows only when
 * orders and outbound bills carry more than one channel id. The receiving-org picker lists only
 * permitted orgs.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.common.util.DateUtil;

class PurSendQueryPluginTest {

    /**
     * Wraps the key/value pairs into the customfilter map.
     */
    private static FormView open(Object... customfilter) {
        return Host.openForm("pur_sendquery", Fixture.map("customfilter", Fixture.map(customfilter)));
    }

    @Test
    void queryReturnsTheFilterFromTheDefaultsAndCloses() {
        Object org = Fixture.start().getPkValue();
        Object channel = Host.record("pbd_scdatachannel", "number", "C1", "isdefault", true).getPkValue();
        // The org id is passed as a string; it comes back as rcvorg holding the primary key.
        FormView v = open("purorgid", String.valueOf(org));
        // Presetting fields from customfilter does not mark the dialog as changed.
        assertFalse(v.getModel().isDataChanged());
        Date now = new Date();
        v.clickItem("bar_query");
        // Unset fields come back as null, or "" for pobillno; the default channel's key is
        // returned as a string.
        assertEquals(Fixture.map("rcvorg", org, "supplier", null, "pobillno", "", "material", null,
                "delidatefrom", DateUtil.getFormatStartDate(DateUtil.addMonth(now, -2)),
                "delidate", DateUtil.getFormatEndDate(DateUtil.addMonth(now, 1)), "onlylookme", false,
                "jointchanneldata", String.valueOf(channel)), v.getReturnData());
        assertTrue(v.isClosed());
    }

    @Test
    void toBeforeFromCancelsWithAMessageAndAPassedChannelBeatsTheDefault() {
        Fixture.start();
        Host.record("pbd_scdatachannel", "number", "C1", "isdefault", true);
        Object c2 = Host.record("pbd_scdatachannel", "number", "C2").getPkValue();
        FormView v = open("jointchanneldata", c2);
        // A "to" date three months back is earlier than the default "from" of two months back.
        v.getModel().setValue("delidate", DateUtil.addMonth(new Date(), -3));
        v.clickItem("bar_query");
        assertEquals(List.of("message: “预计到货日期从”不能晚于“预计到货日期至”。"), v.shown);
        assertFalse(v.isClosed());
        assertNull(v.getReturnData());
        // The rejected query neither closes the dialog, nor returns data, nor marks it changed.
        assertFalse(v.getModel().isDataChanged());
        // Clearing "from" lets the query pass, and the passed C2 wins over the default C1.
        v.getModel().setValue("delidatefrom", null);
        v.clickItem("bar_query");
        assertEquals(String.valueOf(c2), ((Map<?, ?>) v.getReturnData()).get("jointchanneldata"));
    }

    @Test
    void channelFieldShowsOnlyForSeveralChannelsAndRcvorgPickerIsPermitted() {
        Object org = Fixture.start().getPkValue();
        Host.record("bos_org", "number", "O2");
        // A single channel id "1" across the data keeps the field hidden and disabled.
        Host.record("pur_order", "materialentry", List.of(Map.of("jointdatachannelid", "1")));
        FormView v = open();
        assertFalse(v.isVisible("jointchanneldata"));
        assertFalse(v.isEnabled("jointchanneldata"));
        // O2 is not listed; only the org returned by Fixture.start() is permitted.
        ListView picker = (ListView) ((BasedataEdit) v.getControl("rcvorg")).openPicker(-1);
        assertEquals(List.of(org), picker.rows().stream().map(DynamicObject::getPkValue).toList());
        // Channel "2" on an outbound bill makes two ids in total, so the field shows and is
        // enabled.
        Host.record("pur_saloutstock", "materialentry", List.of(Map.of("jointdatachannelid", "2")));
        v = open();
        assertTrue(v.isVisible("jointchanneldata") && v.isEnabled("jointchanneldata"));
    }
}
