// Stand-in for the form platform: the runtime of a list (filter panel, setFilter, data provider, selection, bill opening).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class ListView extends FormView implements IListView {

    private final String billFormId;
    private final BillList billList = new BillList();
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public ListView(FormShowParameter parameter, FormMeta meta, String entity) {
        super(parameter, meta, "list", entity);
        this.billFormId = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        billList.setEntityId(entity);
        addControl("billlistap", billList);
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    @Override
    protected void beforeData() {
        if (meta != null) {
            meta.filters.forEach(field -> filterColumns.add(new FilterColumn(field)));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, filterColumns));
        fireList(plugin -> plugin.filterContainerInit(args));
    }

    @Override
    protected void afterBind() {
        refresh();
    }

    /** The common filter panel's columns, with the defaults the plugins gave them. */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** Queries again: the opener's filters and the filter panel's defaults, setFilter, the data provider. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        for (FilterColumn column : filterColumns) {
            List<Object> values = new ArrayList<>(column.getDefaultValues());
            values.removeIf(value -> value == null || "".equals(value));
            DynamicProperty property = Store.type(billFormId).getProperty(column.getFieldName());
            if (property != null && property.getPropertyType() == java.util.Date.class) {
                // 日期列只认一对起止日期（其余为日期范围预设，不按值过滤）
                if (values.size() == 2 && Values.toDate(values.get(0)) != null && Values.toDate(values.get(1)) != null) {
                    filters.add(new QFilter(column.getFieldName(), ">=", values.get(0)).and(column.getFieldName(), "<=", values.get(1)));
                }
            } else if (!values.isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", values));
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        fireList(plugin -> plugin.setFilter(setFilter));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        String orderBy = setFilter.getOrderBy() != null || !(parameter instanceof ListShowParameter) ? setFilter.getOrderBy()
                : ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
        billList.setListQuery(setFilter.getQFilters(), orderBy, providerArgs.getListDataProvider());
        billList.refresh();
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    /** The rows the list shows. */
    public DynamicObjectCollection rows() {
        return billList.getRows();
    }

    /** A user ticking the rows of these bills. */
    public void selectRows(Object... pks) {
        billList.select(pks);
    }

    /** A user clicking rows: they become the selection, then listRowClick. */
    public void clickRows(Object... pks) {
        billList.select(pks);
        ListRowClickEvent event = new ListRowClickEvent(billList, billList.getSelectedRows());
        act(() -> fireList(plugin -> plugin.listRowClick(event)));
    }

    /** A user clicking a header hyperlink of a row; unless cancelled the row's bill opens. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        billList.focus(rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, rowIndex));
        act(() -> {
            fireList(plugin -> plugin.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                openBill(rows().get(rowIndex).getPkValue(), OperationStatus.VIEW);
            }
        });
    }

    /** A user clicking a hyperlink on an entry column of a row. */
    public void clickEntryHyperLink(String fieldName, int rowIndex) {
        billList.focus(rowIndex);
        Object entryPk = billList.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
        EntryHyperLinkClickEvent event = new EntryHyperLinkClickEvent(billList, fieldName, entryPk);
        act(() -> fireList(plugin -> plugin.entryHyperLinkClick(event)));
    }

    /** Opens a bill of this list (a new one when pk is null), after beforeShowBill. */
    public void openBill(Object pk, OperationStatus status) {
        openBill(pk, status, null);
    }

    private void openBill(Object pk, OperationStatus status, DynamicObject copyFrom) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(billFormId);
        bill.setPkId(pk);
        bill.setStatus(status);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fireList(plugin -> plugin.beforeShowBill(event));
        if (copyFrom != null) {
            bill.setCustomParam("copyFrom", copyFrom);
        }
        showForm(bill);
    }

    /** A picker returning the chosen rows to its opener and closing. */
    public void pick(Object... pks) {
        billList.select(pks);
        returnDataToParent(billList.getSelectedRows());
        close();
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        OperationResult result = new OperationResult();
        switch (operateKey) {
            case "refresh":
                refresh();
                return result;
            case "new":
                openBill(null, OperationStatus.ADDNEW);
                return result;
            case "copy":
                if (pks.length > 0) {
                    openBill(pks[0], OperationStatus.ADDNEW, Store.reference(billFormId, pks[0]));
                }
                return result;
            default:
                result = Operations.execute(operateKey, billFormId, pks, option);
                billList.refreshData();
                return result;
        }
    }
}
