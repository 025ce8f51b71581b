/*
 * Tests the sales outbound bill form. A stored bill with tarbilltype "2" opens in the
 * pur_accept_apply form with its own data, while "1" and new bills stay in pur_saloutstock.
 * autorecbillno is visible only when the stored parameter turns auto receive on. dsbillno is
 * visible only when the first entry row has a non-blank value; a bill with no rows hides it and
 * leaves a warn-level exception trace.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.Fixture.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class PurSaloutstockEditPluginTest {

    /**
     * Stores a bill with tarbilltype first and the extra pairs after it, then opens it by primary
     * key.
     */
    private static FormView open(String tarbilltype, Object... kv) {
        Object pk = Host.record("pur_saloutstock", Stream.concat(Stream.of("tarbilltype", tarbilltype), Stream.of(kv)).toArray()).getPkValue();
        return Host.openBill("pur_saloutstock", pk, map());
    }

    @Test
    void acceptanceApplicationBillsOpenInTheirOwnForm() {
        Fixture.start();
        FormView apply = open("2", "billno", "D2");
        assertEquals("pur_accept_apply", apply.getFormShowParameter().getFormId());
        assertEquals("D2", apply.getModel().getValue("billno"));
        assertEquals("pur_saloutstock", open("1").getFormShowParameter().getFormId());
        // A null primary key opens a new bill, which stays in pur_saloutstock.
        assertEquals("pur_saloutstock", Host.openBill("pur_saloutstock", null, map()).getFormShowParameter().getFormId());
    }

    @Test
    void autoReceiptNumberFollowsTheSavedAutoReceiveParameter() {
        Fixture.start();
        assertFalse(open("1").isVisible("autorecbillno"));
        // Same paramid as in PurParamEditPluginTest.
        Host.record("scm_appparam", "paramid", "eae607fb000143ac", "isautoreceive", true);
        assertTrue(open("1").isVisible("autorecbillno"));
    }

    @Test
    void crossBorderNumberShownWhenTheFirstRowHasOneElseHiddenWithAWarning() {
        Fixture.start();
        // A blank " " counts as empty, and only the first row decides: DS1 in the second row does
        // not show the field.
        assertTrue(open("1", "materialentry", List.of(map("dsbillno", "DS1"), map("dsbillno", " "))).isVisible("dsbillno"));
        assertFalse(open("1", "materialentry", List.of(map("dsbillno", " "), map("dsbillno", "DS1"))).isVisible("dsbillno"));
        // The two opens above leave no exception trace; only the bill with no entry rows writes
        // the warn trace.
        assertFalse(QueryServiceHelper.exists("srm_exceptiontrace", null));
        assertFalse(open("1").isVisible("dsbillno"));
        assertTrue(QueryServiceHelper.exists("srm_exceptiontrace", new kd.bos.orm.query.QFilter("level", "=", "warn").toArray()));
    }
}
