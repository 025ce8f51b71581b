/*
 * Exercises the pur_suppliercollinfo list and its buttons: initialising suppliers already flagged
 * for collaboration, enabling collaboration for suppliers picked from bd_supplier, disabling it
 * after a confirmation, and opening the drag-bill tool. Enabling and initialising run as tasks
 * that the tests execute with Host.runTasks. Messages the list shows gather in list.shown, each
 * prefixed with its kind.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurSupplierCollAssignListTest {

    /**
     * Makes an enabled supplier whose name equals its number, with the given status and
     * issuppcolla flag.
     */
    static DynamicObject sup(String no, String status, String coll) {
        return Host.record("bd_supplier", "number", no, "name", no, "status", status, "enable", "1", "issuppcolla", coll);
    }

    /**
     * Makes a pur_suppliercollinfo record for that supplier with issuppliercoll set to on.
     */
    static DynamicObject coll(DynamicObject s, boolean on) {
        return Host.record("pur_suppliercollinfo", "supplier", s, "issuppliercoll", on);
    }

    /**
     * Reads the record back by its key and entity name, so assertions see what is stored.
     */
    private static DynamicObject load(DynamicObject r) {
        return BusinessDataServiceHelper.loadSingle(r.getPkValue(), r.getDataEntityType().getName());
    }

    @Test
    void initialisationOfferedOnOpenAndByButton() {
        Fixture.start();
        DynamicObject s = sup("S1", "C", "1");
        ListView list = Host.openList("pur_suppliercollinfo", Fixture.map());
        // S1 is flagged issuppcolla 1 but has no collaboration record, so opening the list asks to
        // initialise it.
        assertEquals(List.of("confirm: 检测到已有一批供应商启用采购协同，将初始化这一部分供应商，方便后续同意管理维护。"), list.shown);
        list.answerConfirm(MessageBoxResult.Yes);
        FormView bar = list.child("pur_taskprogress");
        assertEquals(1, Host.runTasks());
        // The task has run but the progress form is still open, and the list still shows no rows
        // until that form closes.
        assertTrue(list.rows().isEmpty());
        bar.close();
        assertEquals(s.getPkValue(), list.rows().get(0).getDynamicObject("supplier").getPkValue());
        list.clickItem("barinitializedata");
        assertNotSame(bar, list.child("pur_taskprogress"));
        assertEquals(1, Host.runTasks());
    }

    @Test
    void enableForPickedSuppliers() {
        Fixture.start();
        DynamicObject s = sup("S1", "C", "0");
        sup("S2", "A", "0");
        coll(sup("S3", "C", "1"), true);
        ListView list = Host.openList("pur_suppliercollinfo", Fixture.map());
        // S3 already has a record, so no initialisation prompt is shown.
        assertTrue(list.shown.isEmpty());
        list.clickItem("tblnew");
        ListView picker = (ListView) list.child("bd_supplier");
        picker.close();
        // Closing the picker without a choice dispatches no task.
        assertEquals(0, Host.runTasks());
        list.clickItem("barenablecoll");
        picker = (ListView) list.child("bd_supplier");
        // S2 has status A and S3 already collaborates, so only S1 is offered.
        assertEquals(List.of(s.getPkValue()), picker.rows().stream().map(DynamicObject::getPkValue).toList());
        picker.pick(s.getPkValue());
        assertTrue(list.shown.contains("success: 正在处理中，请稍后刷新列表查询。"));
        Host.runTasks();
        list.child("pur_taskprogress").close();
        // The list now holds S3's record and a new one for S1, and S1 is flagged in bd_supplier.
        assertEquals(2, list.rows().size());
        assertEquals("1", load(s).getString("issuppcolla"));
    }

    @Test
    void disableCollaboration() {
        Fixture.start();
        DynamicObject s1 = sup("S1", "C", "1"), s2 = sup("S2", "C", "1");
        DynamicObject c1 = coll(s1, true), c2 = coll(s2, true), c3 = coll(sup("S3", "C", "0"), false);
        Host.record("pur_order", "billstatus", "C", "cfmstatus", "A", "supplier", s2);
        ListView list = Host.openList("pur_suppliercollinfo", Fixture.map());
        list.clickItem("bardisablecoll");
        list.selectRows(c3.getPkValue());
        list.clickItem("bardisablecoll");
        // With nothing selected the button gives a tip. With only c3, which is already off, it
        // reports success without asking for confirmation.
        assertEquals(List.of("tip: 请先选择供应商。", "success: 供应商已关闭采购协同。"), list.shown);
        list.selectRows(c1.getPkValue(), c2.getPkValue(), c3.getPkValue());
        list.clickItem("bardisablecoll");
        list.answerConfirm(MessageBoxResult.Cancel);
        assertTrue(load(c1).getBoolean("issuppliercoll"));
        list.clickItem("bardisablecoll");
        list.answerConfirm(MessageBoxResult.Yes);
        assertFalse(load(c1).getBoolean("issuppliercoll"));
        // c2 stays on because its supplier S2 has an order with billstatus C and cfmstatus A.
        assertTrue(load(c2).getBoolean("issuppliercoll"));
        assertEquals("success: 关闭采购协同成功", list.shown.get(list.shown.size() - 1));
        FormView dialog = list.child("pur_inactivecoll");
        // The result dialog counts only c1 and c2, since c3 was already off, and lists S2 as the
        // one that failed.
        assertEquals("共2个供应商，关闭成功1个，失败1个", dialog.getFormShowParameter().getCustomParam("content"));
        assertEquals(List.of(s2.getPkValue()), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("supplier_id")).toList());
    }

    @Test
    void dragToolOpensForTheSelection() {
        Fixture.start();
        DynamicObject c = coll(sup("S1", "C", "1"), true);
        ListView list = Host.openList("pur_suppliercollinfo", Fixture.map());
        list.clickItem("bardragbilldata");
        assertNull(list.child("pur_dragbilltool").getFormShowParameter().getCustomParam("suppliercollids"));
        list.selectRows(c.getPkValue());
        list.clickItem("bardragbilldata");
        assertEquals("[" + c.getPkValue() + "]", list.child("pur_dragbilltool").getFormShowParameter().getCustomParam("suppliercollids"));
    }
}
