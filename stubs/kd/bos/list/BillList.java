// Stand-in for the form platform: the grid of a list; reads its rows through a data provider and keeps the selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Store;

public class BillList extends Control {

    private String entityId;
    private FilterParameter queryFilterParameter = new FilterParameter();
    private List<QFilter> listFilters = new ArrayList<>();
    private String orderBy;
    private ListDataProvider provider = new ListDataProvider();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<SummaryResult> summaryResults = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private String entryKey;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The list's own filters, order and provider (set by the list view after setFilter). */
    public void setListQuery(List<QFilter> listFilters, String orderBy, ListDataProvider provider) {
        this.listFilters = listFilters;
        this.orderBy = orderBy;
        this.provider = provider == null ? new ListDataProvider() : provider;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void refresh() {
        refreshData();
    }

    /** Reads the rows again; selected rows that are no longer listed drop out of the selection. */
    public void refreshData() {
        FormMeta meta = FormMeta.of(entityId);
        List<String> columns = new ArrayList<>(meta == null || meta.columns.isEmpty() ? Arrays.asList("billno") : meta.columns);
        entryKey = null;
        for (String column : new ArrayList<>(columns)) {
            String head = column.contains(".") ? column.substring(0, column.indexOf('.')) : null;
            if (head != null && entryKey == null && Store.type(entityId).getProperty(head) instanceof kd.bos.entity.property.EntryProp) {
                entryKey = head;
                columns.add(head + ".id");
            }
        }
        columns.add(0, "id");
        List<QFilter> filters = new ArrayList<>(listFilters);
        filters.addAll(queryFilterParameter.getQFilters());
        provider.setQuery(entityId, String.join(",", columns), filters, orderBy, meta == null ? new ArrayList<>() : meta.summary);
        rows = provider.getData(0, 0);
        summaryResults = provider.getSummaryResults();
        List<Object> listed = new ArrayList<>();
        rows.forEach(row -> listed.add(row.getPkValue()));
        selectedRows.removeIf(row -> !listed.contains(row.getPrimaryKeyValue()));
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = rows.get(index);
        return new ListSelectedRow(row.getPkValue(), entryKey == null ? null : row.get(entryKey + ".id"));
    }

    /** A user ticking the rows of these bills (replacing the selection). */
    public void select(Object... pks) {
        selectedRows.clear();
        for (int i = 0; i < rows.size(); i++) {
            for (Object pk : pks) {
                if (String.valueOf(pk).equals(String.valueOf(rows.get(i).getPkValue()))) {
                    selectedRows.add(selectedRow(i));
                    focusRow = selectedRow(i);
                }
            }
        }
    }

    /** A user putting the focus on a row (by its index). */
    public void focus(int index) {
        focusRow = selectedRow(index);
    }

    public void setSelectedAll(boolean selectAll) {
        if (selectAll) {
            selectedRows.clear();
            selectedRows.addAll(getCurrentListAllRowCollection());
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(selectedRow(i));
        }
        return all;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }
}
