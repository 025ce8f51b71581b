// Stand-in for the form platform: a grid showing the model's rows; keeps the cell styles set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;

public class AbstractGrid extends Control {

    private final List<CellStyle> cellStyles = new ArrayList<>();

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
