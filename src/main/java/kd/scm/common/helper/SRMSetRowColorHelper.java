/*
 * Builds report cell styles that paint every listed field of every row in red.
 */
package kd.scm.common.helper;

import java.util.ArrayList;

import kd.bos.entity.report.CellStyle;

/**
 * 表格单元格着色。
 */
public class SRMSetRowColorHelper {

    /**
     * 每行的各字段单元格用红色字体（#ff0000）。
     */
    public static ArrayList<CellStyle> assmbleCellStyle(int rowCount, String[] fieldKeys) {
        // The list is presized to rowCount × fieldKeys.length and filled row by row with
        // zero-based rows. For example, 3 rows and 2 keys give 6 styles. A zero or negative
        // rowCount gives an empty list.
        ArrayList<CellStyle> styles = new ArrayList<>(rowCount * fieldKeys.length);
        for (int row = 0; row < rowCount; row++) {
            for (String fieldKey : fieldKeys) {
                CellStyle style = new CellStyle();
                style.setRow(row);
                style.setFieldKey(fieldKey);
                style.setForeColor("#ff0000");
                styles.add(style);
            }
        }
        return styles;
    }
}
