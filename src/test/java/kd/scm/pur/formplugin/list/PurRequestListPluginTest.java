/*
 * Shows that the request list hides tblclose whenever a status custom param is present, even an
 * empty one, and keeps it when params are null.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurRequestListPluginTest {

    @Test
    void anyStatusParamHidesClose() {
        Fixture.start();
        Host.record("pur_request", "billno", "Q1");
        assertTrue(Host.openList("pur_request", null).isVisible("tblclose"));
        assertFalse(Host.openList("pur_request", Fixture.map("status", "")).isVisible("tblclose"));
    }
}
