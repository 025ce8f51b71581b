/*
 * Verifies the mall receipt-return list. With no app it lists every return (isreturn 1) of any
 * org. Under app mal with status view it keeps only returns of the permitted org, sends a caption
 * command and hides tblclose.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurMalReceiptReturnListTest {

    @Test
    void listsReturnsAndUnderMallOnlyPermittedOrgsWithCaption() {
        DynamicObject org = Fixture.start();
        Host.record("scm_appparam", "paramid", "mal", "defaultmalversion", true);
        Host.record("pur_receipt", "billno", "R1", "isreturn", "1", "org", org, "billstatus", "A");
        Host.record("pur_receipt", "billno", "R2", "isreturn", "0", "org", org);
        // R3 belongs to a newly created org, which the mall view excludes.
        Host.record("pur_receipt", "billno", "R3", "isreturn", "1", "org", Host.record("bos_org"));
        ListView list = Host.openList("pur_malreceiptreturn", null);
        // R2 is not a return, so it never appears.
        assertEquals(List.of("R1", "R3"), PurReceiptReturnListTest.nos(list));
        assertTrue(list.shown.isEmpty() && list.isVisible("tblclose"));
        list = PurReceiptReturnListTest.open("pur_malreceiptreturn", "mal", false, Fixture.map("status", "view"));
        assertEquals(List.of("R1"), PurReceiptReturnListTest.nos(list));
        assertEquals(List.of("command: setCaption [退货查询]"), list.shown);
        assertFalse(list.isVisible("tblclose"));
    }
}
