/*
 * Serves as the base list plugin for purchase core bills and shapes both which rows show and what
 * the toolbar opens. The list filter admits origin "1" rows only when audited or closed, plus
 * every origin "2" row. It also adds filters from the list's custom parameters, including a
 * comma-separated billno parameter. The log query toolbar button and the sendlogquery operation
 * open the log query form for the selected rows. Rows are served by a MateriaListDataProvider.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.provider.MateriaListDataProvider;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 采购核心列表插件
 */
public class PurCoreListPlugin extends PurFilterInitListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Map<String, Object> objectMap = new HashMap<>();
        String clickKey = evt.getItemKey();
        IListView listView = ((IListView) this.getView());
        // The selected rows' primary keys and the list's bill form id are passed to the log form
        // as pkidcoll and ENTRY_KEY.
        Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
        String entryId = listView.getBillFormId();
        objectMap.put("pkidcoll", primaryKeyValues);
        objectMap.put("ENTRY_KEY", entryId);
        FormShowParameter param = null;
        // Lists of pur_saloutstock bills return here, after the base handling, so the log query is
        // never opened from them.
        if (entryId.equals("pur_saloutstock")) {
            return;
        }
        switch (clickKey) {
            case "tbllogquery":
                param = BillFormUtil.assembleShowDynamicFormParam("pur_logquery", objectMap, null, ShowType.MainNewTabPage);
                break;
        }
        // Any other key leaves param null, and no form is opened for it.
        if (param != null) {
            this.getView().showForm(param);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Nothing is opened unless the operation reports success.
        if (null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> objectMap = new HashMap<>(2);
            IListView listView = ((IListView) this.getView());
            // The selection is read again at this point, so the log form covers the rows selected
            // when the operation finished.
            Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
            String entryId = listView.getBillFormId();
            objectMap.put("pkidcoll", primaryKeyValues);
            objectMap.put("ENTRY_KEY", entryId);
            FormShowParameter param = null;
            switch (operateKey) {
                case "sendlogquery":
                    param = BillFormUtil.assembleShowDynamicFormParam("pur_logquery", objectMap, null,
                            ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                    break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> arrayList = e.getQFilters();
        // Origin "1" rows must be audited or closed, while origin "2" rows pass regardless of
        // status; the filters added below narrow this further.
        arrayList.add(new QFilter("origin", "=", "1").and(new QFilter("billstatus", "in", new String[] {BillStatusEnum.AUDIT.getVal(), BillStatusEnum.CLOSED.getVal()}))
                .or(new QFilter("origin", "=", "2")));
        // 按列表自定义参数添加过滤条件
        Map<String, Map<String, Object>> filterMap =
                BillFormUtil.getCustomParamsForList(this.getView().getFormShowParameter().getCustomParams());
        // Custom parameters passed to the list are converted into extra query filters, and only a
        // non-empty result is added.
        if (filterMap.size() > 0) {
            arrayList.addAll(CommonUtil.getQueryListFilter(filterMap));
        }

        // 获取列表传递参数
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null != showParam) {
            Map<String, Object> customeParams = showParam.getCustomParams();
            // 按照单据编号过滤
            Object billNo = customeParams.get("billno");
            // A billno parameter such as the one assembleBill passes is given to str2objs with a
            // comma and applied as a billno "in" filter, so only the bills with those numbers are
            // listed.
            if (null != billNo) {
                Object[] billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
                arrayList.add(new QFilter("billno", "in", billNoObjs));
            }
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
        // The base provider is not kept, because the setter replaces it with a
        // MateriaListDataProvider and super is not called.
        args.setListDataProvider(new MateriaListDataProvider());
    }
}
