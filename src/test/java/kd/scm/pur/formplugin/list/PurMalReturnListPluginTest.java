/*
 * Checks the return list under app mal with a status param: a caption command is sent and tblclose
 * is hidden, while a plain open sends nothing and keeps tblclose.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurMalReturnListPluginTest {

    @Test
    void mallCaptionAndStatusHidesClose() {
        Fixture.start();
        Host.record("scm_appparam", "paramid", "mal", "defaultmalversion", true);
        ListView list = PurReceiptReturnListTest.open("pur_return", "mal", false, Fixture.map("status", "view"));
        assertEquals(List.of("command: setCaption [退库查询]"), list.shown);
        assertFalse(list.isVisible("tblclose"));
        list = Host.openList("pur_return", null);
        assertTrue(list.shown.isEmpty() && list.isVisible("tblclose"));
    }
}
