/*
 * Shows purchase in-stock bills whose business direction is "return" with their quantity and
 * amount columns as positive numbers in red, while the bill still saves them as negative numbers.
 * When a return bill loads, every listed field of every material row gets a red foreground style,
 * and each decimal value in those fields is replaced by its absolute value. The grid summary is
 * then rebuilt and the model is marked unchanged. Before a save or submit of such a bill, the same
 * fields are forced negative in the entity. After a successful save or submit, the view is
 * refreshed so the stored bill is loaded again for display.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 采购入库单（退料）row color part
 */

public final class PurInStockBusinessDirectEdit
        extends AbstractBillPlugIn {
 
    /**
     * Field keys of the material entry that are used by the colouring, the display-time abs() pass
     * and the pre-save negation, so a key added here takes part in all three. A key that is not a
     * decimal property of the entry still gets a red style but is skipped when values are
     * rewritten.
     */
    private final static String[] setColorPro = {"qty", "basicqty", "asstqty", "unmatchqty",
                                                 "unmatchbaseqty", "matchqty", "invoiceqty",
                                                 "sumcheckqty","amount", "tax","taxamount",
                                                 "sumcheckamt", "invoiceamt","locamount","locamount",
                                                 "loctaxamount","dctamount"};

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        final IDataModel dataModel = this.getModel();
        final DynamicObject dynamicObject = dataModel.getDataEntity(true);
        final String businessDirect = dynamicObject.getString("businessdirect");
        // Only a direction of exactly "return" is handled; any other value, including null, leaves
        // the loaded values and styles untouched.
        if("return".equals(businessDirect)){
            setRowColor();
            final DynamicObjectCollection cols = dynamicObject.getDynamicObjectCollection("materialentry");
            final DynamicObjectType colsDynamicObjectType = cols.getDynamicObjectType();
            final EntryGrid grid = this.getView().getControl("materialentry");
            DynamicProperty decimalProp = null;
            BigDecimal entryValue = null;
            // Values are written through the model with a row index instead of on the row object.
            // With the 17 listed keys and 3 rows, this makes up to 51 setValue calls.
            for (int index = 0, colSize = cols.size(); index < colSize; index++) {
                for (String column : setColorPro) {
                    decimalProp = colsDynamicObjectType.getProperty(column);
                    // The property test skips keys that the entry type does not define or defines
                    // as non-decimal, so getBigDecimal is only read from decimal fields.
                    if (!(decimalProp instanceof DecimalProp)) {
                        continue;
                    }
                    entryValue = cols.get(index).getBigDecimal(column);
                    if (Objects.nonNull(entryValue)) {
                        // Writing abs() makes a stored quantity like -5 display as 5; the sign
                        // itself is what marks the bill as a return, so beforeDoOperation puts it
                        // back before a save.
                        dataModel.setValue(column, entryValue.abs(), index);
                    }
                }
            }
            grid.summary();
            // The abs() writes are for display, so the dirty flag is cleared to avoid a save
            // prompt on a bill the user never edited.
            dataModel.setDataChanged(false);
        }
    }
    
    /**
     * 退料单保存、提交前，把显示的正数还原为负数，存入的数据保留退料的符号。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The event source is cast to AbstractOperate only to read the operation key; isReturnSave
        // limits the rewrite to saves and submits of return bills.
        if (isReturnSave(((AbstractOperate) e.getSource()).getOperateKey())) {
            final DynamicObjectCollection cols = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : cols) {
                for (String column : setColorPro) {
                    if (!(cols.getDynamicObjectType().getProperty(column) instanceof DecimalProp)) {
                        continue;
                    }
                    final BigDecimal entryValue = entry.getBigDecimal(column);
                    if (Objects.nonNull(entryValue)) {
                        // abs().negate() makes every stored value zero or negative, whatever sign
                        // was shown: a displayed 5 becomes -5, a user-typed -3 stays -3, and 0
                        // stays 0.
                        entry.set(column, entryValue.abs().negate());
                    }
                }
            }
        }
    }

    /**
     * 退料单保存、提交成功后刷新，重新按正数显示。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The refresh runs only when an operation result exists and reports success.
        if (isReturnSave(e.getOperateKey()) && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 是否退料单的保存或提交
     */
    private boolean isReturnSave(String operateKey) {
        // Both conditions are read from the current model at call time, so a direction changed on
        // screen before saving decides the outcome.
        return ("save".equals(operateKey) || "submit".equals(operateKey))
                && "return".equals(this.getModel().getDataEntity().getString("businessdirect"));
    }

    private void setRowColor() {
        final int rowCount = this.getModel().getEntryRowCount("materialentry");
        final ArrayList<CellStyle> csList = new ArrayList<CellStyle>();
        String redColor = "#ff0000";
        // One style object is created per row and field key. With the 17 listed keys, a 3-row
        // entry produces 51 styles, which are sent in a single setCellStyle call.
        for (int row = 0; row < rowCount; row++) {
            for (String pro : setColorPro) {
                CellStyle cs = new CellStyle();
                cs.setForeColor(redColor);
                cs.setFieldKey(pro);
                cs.setRow(row);
                csList.add(cs);
            }
        }
        final AbstractGrid grid = this.getView().getControl("materialentry");
        grid.setCellStyle(csList);
    }

}
