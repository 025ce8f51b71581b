// Stand-in for the form platform: one selected list row (bill id, entry id, row index).
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }
}
