/*
 * Copies the value of the focused cell in an entry grid down into the rows below it whose same
 * field is empty or zero. batchFillRow finds the current row and focused field, and shows a tip
 * and stops when no cell is chosen or the value is null. For location1 and warehouse1 it hands
 * each row to fillCell, which writes only when the row's parent field (warehouse1 or org1) points
 * to the same record as in the source row.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;

/**
 * 批量填充相同行
 */
public class BatchFillEntryHelper {

    /**
     * 批量填充当前行
     */
    public static void batchFillRow(IFormView view, String entryName) {
        IDataModel model = view.getModel();
        // 当前行
        int currentRow = model.getEntryCurrentRowIndex(entryName);
        // 获取当前行的选中的标识
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryName);
        String selKey = entryGrid.getEntryState().getFocusField();
        // A row index of -1 means there is no current row, and an empty or "0" focus key is
        // treated as no cell chosen, so a tip is shown instead of filling.
        if (currentRow == -1 || StringUtils.isEmpty(selKey) || "0".equals(selKey)) {
            view.showTipNotification(ResManager.loadKDString("请选择单元格。", "BatchFillEntryHelper_1", "scm-pur-formplugin", new Object[0]));
            return;
        }
        Object selValue = model.getValue(selKey, currentRow);
        if (null == selValue) {
            view.showTipNotification(ResManager.loadKDString("请正确选择值填充。", "BatchFillEntryHelper_2", "scm-pur-formplugin", new Object[0]));
            return;
        }

        // Only rows after the current one are visited and earlier rows are never changed; with 5
        // rows and row 2 current, rows 3 and 4 are checked.
        int rowCount = model.getEntryRowCount(entryName);
        for (int i = currentRow + 1; i < rowCount; i++) {
            // A cell counts as empty when it is null, an empty string, or a Long, Integer or
            // BigDecimal equal to zero; compareTo makes a BigDecimal 0.00 match too, and any other
            // filled cell is left as it is.
            Object cellValue = model.getValue(selKey, i);
            // 为空才填写
            if (cellValue == null
                    || (cellValue instanceof String && StringUtils.isEmpty((String) cellValue))
                    || (cellValue instanceof Long && ((Long) cellValue).longValue() == 0L)
                    || (cellValue instanceof BigDecimal && ((BigDecimal) cellValue).compareTo(BigDecimal.ZERO) == 0)
                    || (cellValue instanceof Integer && ((Integer) cellValue).intValue() == 0)) {
                // 当填充货位的时候增加做比较仓库
                if ("location1".equals(selKey)) {
                    // A location is copied only into rows whose warehouse1 is the same record as
                    // the source row's.
                    fillCell(model, entryName, "warehouse1", "location1", selValue, currentRow, i);
                } else if ("warehouse1".equals(selKey)) {
                    // A warehouse is copied only into rows whose org1 is the same record as the
                    // source row's.
                    fillCell(model, entryName, "org1", "warehouse1", selValue, currentRow, i);
                } else {
                    model.setValue(selKey, selValue, i);
                }
            }
        }
    }

    /**
     * 填充单元格：仅当比较字段在当前行与填充行一致时才填充
     */
    private static void fillCell(IDataModel model, String entryName, String compareField, String fillField, Object selValue, int currentRow, int fillRow) {
        DynamicObject currentRowCompareValue = (DynamicObject) model.getValue(compareField, currentRow);
        DynamicObject fillRowCompareValue = (DynamicObject) model.getValue(compareField, fillRow);
        // If either row has no compare value, the row is skipped rather than filled.
        if (currentRowCompareValue == null || fillRowCompareValue == null) {
            return;
        }
        // Primary keys are compared instead of the objects, so two loaded copies of the same
        // record still match.
        if (currentRowCompareValue.getPkValue().equals(fillRowCompareValue.getPkValue())) {
            model.setValue(fillField, selValue, fillRow);
        }
    }
}
