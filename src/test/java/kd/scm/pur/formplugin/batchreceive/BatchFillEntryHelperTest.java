/*
 * Tests batch fill on the batch-receive grid. The focused cell's value is copied only into empty
 * cells in the rows below it. A warehouse is copied only into rows with the source row's org, and
 * a location only into rows with the source row's warehouse. When there is no focused cell or no
 * source value, only a tip is shown.
 */
package kd.scm.pur.formplugin.batchreceive;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class BatchFillEntryHelperTest {

    FormView view;
    IDataModel model;

    @BeforeEach
    void setUp() {
        Fixture.start();
        view = Host.openForm("pur_batchreceive", null);
        model = view.getModel();
        // Four empty entry rows, with indexes 0 to 3.
        for (int i = 0; i < 4; i++) {
            model.createNewEntryRow("entryentity");
        }
    }

    /**
     * Sets values by row index; a null leaves that row's cell unset.
     */
    private void column(String field, Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                model.setValue(field, values[i], i);
            }
        }
    }

    /**
     * Selects the row, focuses the field, runs the fill, then returns the column, with basedata
     * values turned into their primary keys.
     */
    private List<Object> fill(int row, String field) {
        EntryGrid grid = view.getControl("entryentity");
        grid.clickRows(row);
        grid.getEntryState().setFocusField(field);
        BatchFillEntryHelper.batchFillRow(view, "entryentity");
        return model.getEntryEntity("entryentity").stream().map(r -> r.get(field) instanceof DynamicObject
                ? ((DynamicObject) r.get(field)).getPkValue() : r.get(field)).toList();
    }

    @Test
    void fillsTheFocusedValueIntoEmptyCellsBelowOnly() {
        // Row 0 is above the source and keeps its 0, row 2 keeps its 7, and row 3 gets 2. An unset
        // qty reads as 0 and still counts as empty.
        column("qty", null, new BigDecimal(2), new BigDecimal(7));
        assertEquals(Arrays.asList(BigDecimal.ZERO, new BigDecimal(2), new BigDecimal(7), new BigDecimal(2)), fill(1, "qty"));
        assertEquals(List.of(), view.shown);
    }

    @Test
    void warehouseFollowsTheOrgAndLocationFollowsTheWarehouse() {
        Object o1 = Host.record("bos_org").getPkValue(), o2 = Host.record("bos_org").getPkValue();
        Object w1 = Host.record("bd_warehouse").getPkValue(), w2 = Host.record("bd_warehouse").getPkValue();
        Object l1 = Host.record("bd_location").getPkValue();
        // Orgs o1, o1, o2 and unset; warehouses w1, blank, blank, w2. Row 1 shares o1 and gets w1,
        // row 2 has o2 and stays null, and row 3 keeps w2.
        column("org1", o1, o1, o2);
        column("warehouse1", w1, null, null, w2);
        assertEquals(Arrays.asList(w1, w1, null, w2), fill(0, "warehouse1"));
        // Only row 1 shares warehouse w1 with row 0, so only row 1 gets l1.
        column("location1", l1);
        assertEquals(Arrays.asList(l1, l1, null, null), fill(0, "location1"));
    }

    @Test
    void withoutAFocusedCellOrSourceValueOnlyATipShows() {
        // Focus keys "0" and "" count as no cell, an empty source location gives the value tip,
        // and a grid with no rows gives the cell tip.
        fill(0, "0");
        fill(0, "");
        fill(0, "location1");
        model.deleteEntryData("entryentity");
        fill(0, "location1");
        assertEquals(List.of("tip: 请选择单元格。", "tip: 请选择单元格。", "tip: 请正确选择值填充。", "tip: 请选择单元格。"), view.shown);
    }
}
