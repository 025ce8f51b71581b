/*
 * Verifies the receipt list. With no app it lists non-return receipts (isreturn 0) of every org.
 * Under app mal with status view it keeps only receipts of the permitted org, sets a caption and
 * hides tblclose.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurReceiptListTest {

    @Test
    void listsReceiptsAndUnderMallOnlyPermittedOrgsWithCaption() {
        DynamicObject org = Fixture.start();
        Host.record("scm_appparam", "paramid", "mal", "defaultmalversion", true);
        Host.record("pur_receipt", "billno", "R1", "isreturn", "0", "org", org, "origin", "2");
        Host.record("pur_receipt", "billno", "R2", "isreturn", "1", "org", org, "origin", "2");
        // R3 gets a newly created org, not the one Fixture.start returns.
        Host.record("pur_receipt", "billno", "R3", "isreturn", "0", "org", Host.record("bos_org"), "origin", "2");
        ListView list = Host.openList("pur_receipt", null);
        // R2 is a return and is filtered out in both modes.
        assertEquals(List.of("R1", "R3"), PurReceiptReturnListTest.nos(list));
        assertTrue(list.shown.isEmpty() && list.isVisible("tblclose"));
        list = PurReceiptReturnListTest.open("pur_receipt", "mal", false, Fixture.map("status", "view"));
        assertEquals(List.of("R1"), PurReceiptReturnListTest.nos(list));
        assertEquals(List.of("command: setCaption [收货查询]"), list.shown);
        assertFalse(list.isVisible("tblclose"));
    }
}
