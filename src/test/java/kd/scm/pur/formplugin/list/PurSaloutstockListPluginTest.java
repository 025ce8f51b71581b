/*
 * Checks that the pur_saloutstock list keeps bills with tarbilltype 1 and leaves out those with
 * tarbilltype 2.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurSaloutstockListPluginTest {

    @Test
    void listsDeliveriesButNotAcceptanceApplications() {
        Fixture.start();
        Host.record("pur_saloutstock", "billno", "D1", "tarbilltype", "1");
        Host.record("pur_saloutstock", "billno", "D2", "tarbilltype", "2");
        // Only D1 is listed.
        assertEquals(List.of("D1"), PurReceiptReturnListTest.nos(Host.openList("pur_saloutstock", null)));
    }
}
