/*
 * Checks that the pur_check list shows origin 2 bills whatever their status, but origin 1 bills
 * only in status C, in store order.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class PurCheckListPluginTest {

    @Test
    void listsOriginTwoBillsAndOnlyAuditedOriginOneBills() {
        Fixture.start();
        // K3 is origin 1 in status B and must be left out.
        for (String[] r : new String[][] {{"K1", "2", "A"}, {"K2", "1", "C"}, {"K3", "1", "B"}, {"K4", "2", "C"}}) {
            Host.record("pur_check", "billno", r[0], "origin", r[1], "billstatus", r[2]);
        }
        assertEquals(List.of("K1", "K2", "K4"), Host.openList("pur_check", null).rows().stream().map(r -> r.get("billno")).toList());
    }
}
