/*
 * Checks the claim list across versions. Records v1 and v2 share billno C1, and only the one with
 * versionstatus true counts as current. Opening without params lists current versions; passing a
 * billno switches to history mode, which lists every version of that bill newest first and hides
 * the editing buttons. tblclaimexe and tblhistoryversion both need exactly one selected row before
 * they open a child view.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurClaimListTest {

    private static final String F = "pur_claim";
    private Object v1, v2, other;

    @BeforeEach
    void data() {
        Fixture.start();
        v1 = Host.record(F, "billno", "C1", "version", 1, "versionstatus", false).getPkValue();
        v2 = Host.record(F, "billno", "C1", "version", 2, "versionstatus", true).getPkValue();
        other = Host.record(F, "billno", "C2", "version", 1, "versionstatus", true).getPkValue();
    }

    /**
     * Collects the primary keys of the list rows in display order; other list tests reuse it
     * through a static import.
     */
    static List<Object> pks(FormView l) {
        return ((ListView) l).rows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void listShowsCurrentVersionsAndHistoryModeAllNewestFirst() {
        ListView l = Host.openList(F, Fixture.map());
        // v1 is left out because its versionstatus is false.
        assertEquals(List.of(v2, other), pks(l));
        assertTrue(l.isVisible("tblnew"));
        // A billno parameter opens history mode, where v2 (version 2) comes before v1 (version 1).
        ListView h = Host.openList(F, Fixture.map("billno", "C1"));
        assertEquals(List.of(v2, v1), pks(h));
        for (String k : new String[] {"tblnew", "tbldel", "tblsubmit", "tblcheck", "tblclaimexe", "tblcancel", "tblhistoryversion"}) {
            assertFalse(h.isVisible(k), k);
        }
    }

    @Test
    void claimexeAndHistoryversionTakeOneClaim() {
        ListView l = Host.openList(F, Fixture.map());
        l.selectRows(v2, other);
        l.clickItem("tblclaimexe");
        l.clickItem("tblhistoryversion");
        // With two rows selected, each button shows its single-claim tip and opens no child.
        assertEquals(List.of("tip: 一次只能处理单个索赔单的申诉。", "tip: 一次只能查询单个索赔单的版本记录。"), l.shown);
        assertTrue(l.getChildren().isEmpty());
        l.selectRows(v2);
        l.clickItem("tblclaimexe");
        FormView bill = l.child(F);
        assertEquals(v2, bill.getModel().getDataEntity().getPkValue());
        // The claim opened for execution shows the claim info fieldset but not the save bar.
        assertTrue(bill.isVisible("fs_claiminfo") && !bill.isVisible("bar_save"));
        l.clickItem("tblhistoryversion");
        // The history button on the one selected row opens a list of C1's versions, newest first.
        assertEquals(List.of(v2, v1), pks(l.child(F)));
    }
}
