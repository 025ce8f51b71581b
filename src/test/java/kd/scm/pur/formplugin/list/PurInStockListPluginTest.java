/*
 * Checks that the in-stock list hides initial bills (isinitial 1), and that opening it under app
 * mal, with the default mall version set and a status param, sets a caption and hides tblclose.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurInStockListPluginTest {

    @Test
    void listsNonInitialInStocksWithMallCaptionAndStatusHidingClose() {
        Fixture.start();
        Host.record("scm_appparam", "paramid", "mal", "defaultmalversion", true);
        Host.record("pur_instock", "billno", "I1", "isinitial", "0", "origin", "2");
        Host.record("pur_instock", "billno", "I2", "isinitial", "1", "origin", "2");
        // Opened through the shared helper with app mal, not as a lookup, and with status view.
        ListView list = PurReceiptReturnListTest.open("pur_instock", "mal", false, Fixture.map("status", "view"));
        assertEquals(List.of("I1"), PurReceiptReturnListTest.nos(list));
        assertEquals(List.of("command: setCaption [入库查询]"), list.shown);
        assertFalse(list.isVisible("tblclose"));
    }
}
