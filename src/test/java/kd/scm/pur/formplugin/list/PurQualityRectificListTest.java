/*
 * Tests the unaudit and confirm actions of the quality rectification list. Bills with srctype 2
 * count as synced from the quality cloud. They block unaudit for the whole selection, with one
 * error line per such bill. A selection made only of srctype 1 bills is unaudited from C to A.
 * Each test starts from three audited bills and the list opened in data.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurQualityRectificListTest {

    private static final String F = "pur_qualityrectific";
    private Object a, b, c;
    private ListView l;

    @BeforeEach
    void data() {
        Fixture.start();
        a = Host.record(F, "billno", "Q1", "srctype", "2", "billstatus", "C").getPkValue();
        b = Host.record(F, "billno", "Q2", "srctype", "2", "billstatus", "C").getPkValue();
        c = Host.record(F, "billno", "Q3", "srctype", "1", "billstatus", "C").getPkValue();
        l = Host.openList(F, Fixture.map());
    }

    /**
     * Reloads the bill's billstatus from storage, so it reflects what an operation persisted.
     */
    static String status(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, F).getString("billstatus");
    }

    @Test
    void unauditRefusedWhenAnyBillCameFromQualityCloud() {
        l.selectRows(a, c);
        l.clickItem("tblunaudit");
        // One cloud bill selected with a plain one gives a tip that names only Q1.
        assertEquals(List.of("tip: Q1：星瀚质量云同步生成的质量整改单不能反审核。" + System.lineSeparator()), l.shown);
        l.selectRows(a, b, c);
        l.clickItem("tblunaudit");
        // With two cloud bills, a failure message lists Q1 and Q2 on separate lines; (?s) lets .*
        // cross lines, and \R matches the break.
        assertTrue(l.shown.get(1).matches("(?s)message: 反审核质量整改单失败 \\| Q1：.*\\RQ2：.*"), l.shown.get(1));
        // The refused unaudit leaves c, the non-cloud bill, still audited.
        assertEquals("C", status(c));
        l.selectRows(c);
        l.clickItem("tblunaudit");
        assertEquals("A", status(c));
    }

    @Test
    void confirmBeforeOpensOneSelectedBillInConfirmMode() {
        l.selectRows(a, b);
        l.clickItem("tblconfirmbefore");
        // More than one selected row gives a single-bill tip and opens nothing.
        assertEquals(List.of("tip: 一次只能处理单个质量整改单。"), l.shown);
        assertNull(l.child(F));
        l.selectRows(b);
        l.clickItem("tblconfirmbefore");
        FormView v = l.child(F);
        assertEquals(b, v.getModel().getDataEntity().getPkValue());
        // The child opens in confirm mode, with the confirm bar visible and the submit bar hidden.
        assertTrue(v.isVisible("bar_confirm"));
        assertFalse(v.isVisible("bar_submit"));
    }
}
