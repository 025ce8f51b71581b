// Stand-in for the form platform: the grid of an entry, with hyperlink and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private boolean summed;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** Recalculates the grid's totals (the stand-in notes that it was asked to). */
    public void summary() {
        summed = true;
    }

    public boolean isSummed() {
        return summed;
    }

    /** A user clicking a hyperlink cell of a row. */
    public void clickHyperLink(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
        entryState.focusField = fieldName;
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperListeners).forEach(listener -> listener.hyperLinkClick(event));
    }

    /** A user clicking (selecting) rows; the last one gets the focus. */
    public void clickRows(int... rows) {
        entryState.selectedRows = rows;
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
            RowClickEvent event = new RowClickEvent(this, rows[rows.length - 1]);
            new ArrayList<>(rowListeners).forEach(listener -> listener.entryRowClick(event));
        }
    }

    /** The grid's selection and focus. */
    public static class EntryState {

        private int[] selectedRows = new int[0];
        private String focusField;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }
    }
}
