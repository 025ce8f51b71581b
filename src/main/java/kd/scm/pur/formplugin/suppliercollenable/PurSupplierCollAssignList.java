/*
 * Runs the list page for supplier purchase-collaboration records and drives enabling, closing and
 * initializing that collaboration through dialogs and background tasks. Toolbar clicks open
 * dialogs. The answers come back through confirmCallBack and closedCallBack, matched by callback
 * ids set when each dialog is shown, and "disableCollAction" serves as both a confirm id and a
 * close id. Supplier ids travel between steps as JSON in a confirm box's custom value or in form
 * custom params. Enabling and initializing dispatch tasks whose id is handed to the
 * pur_taskprogress form, while closing updates suppliers with no documents directly and routes the
 * rest to pur_inactivecoll.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/**
 * 启用采购协同列表页面插件
 **/
public final class PurSupplierCollAssignList extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(PurSupplierCollAssignList.class);

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 打开列表时弹框提示，数据初始化
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The box offers only OK, and confirmCallBack starts the initialization task for this
        // callback id without reading the result.
        if (PurSupplierCollInitiateHelper.verifyNeedInitialize()) {
            getView().showConfirm(ResManager.loadKDString("检测到已有一批供应商启用采购协同，将初始化这一部分供应商，方便后续同意管理维护。",
                    "PurSupplierCollAssignList_0", "scm-pur-formplugin"), MessageBoxOptions.OK,
                    new ConfirmCallBackListener("verifyNeedInitializeAction", this));
        }
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();

        // The event source is cast to Toolbar, so this handler expects every item click to come
        // from a toolbar control.
        Toolbar toolbar = (Toolbar) evt.getSource();

        // 关闭采购协同
        if ("bardisablecoll".equals(itemKey)) {
            IFormView formView = toolbar.getView();
            if (formView instanceof ListView) {
                // Each selected row's primary key is a pur_suppliercollinfo id, not a supplier id;
                // the query below maps it to its supplier.
                ListSelectedRowCollection selectedRows = ((ListView) formView).getSelectedRows();
                Collection<Object> supplierCollIds = new HashSet<>(16);
                StringBuilder message = new StringBuilder();
                // 选择空提示
                if (selectedRows == null || selectedRows.isEmpty()) {
                    message.append(ResManager.loadKDString("请先选择供应商。", "PurSupplierCollAssignList_1", "scm-pur-formplugin"));
                    this.getView().showTipNotification(message.toString(), Integer.valueOf("800"));
                    // The click is cancelled and a tip is shown, but the code still carries on to
                    // the query below with an empty id set.
                    evt.setCancel(true);
                } else {
                    selectedRows.forEach(listSelectedRow -> {
                        supplierCollIds.add(listSelectedRow.getPrimaryKeyValue());
                    });
                }
                // Hash sets collapse duplicates, so two selected records pointing at the same
                // supplier count as one supplier.
                Collection<Long> supplierIds = new HashSet<>(1024);
                Collection<Long> inactiveSupplierIds = new HashSet<>(1024);
                // 遍历下是否含有已经是false的，全部是false的则提示关闭成功，非false的则进入校验
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("",
                        "pur_suppliercollinfo", "supplier,issuppliercoll",
                        new QFilter[]{new QFilter("id", "in", supplierCollIds)}, "id")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long supplierId = row.getLong("supplier");
                        // Each record is sorted by its collaboration flag: suppliers still
                        // collaborating are the ones to close, and the rest are already closed.
                        if (row.getBoolean("issuppliercoll")) {
                            supplierIds.add(supplierId);
                        } else {
                            inactiveSupplierIds.add(supplierId);
                        }
                    }
                }
                // 供应商都是已关闭的，提示关闭
                if (supplierIds.isEmpty() && !inactiveSupplierIds.isEmpty()) {
                    //不触发后续界面事件，需要取消事件
                    evt.setCancel(true);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("供应商已关闭采购协同。",
                                    "PurSupplierCollAssignList_10", "scm-pur-formplugin"),
                            Integer.parseInt("8000"));
                }
                // 选择的供应商有未关闭过的，进入校验
                if (!supplierIds.isEmpty()) {
                    // 待关闭的供应商ids随确认框传递
                    this.getView().showConfirm(
                            ResManager.loadKDString("关闭采购协同后供应商的单据无法自动实时同步到SRM，确定要关闭协同吗？",
                                    "PurSupplierCollAssignList_3", "scm-pur-formplugin"), "",
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("disableCollAction", this), null,
                            SerializationUtils.toJsonString(supplierIds));
                } else {
                    // Only the confirm path leaves the click uncancelled; every other path of this
                    // branch cancels it.
                    evt.setCancel(true);
                }
            }
        }

        // 数据初始化
        if ("barinitializedata".equals(itemKey)) {
            this.inactiveInitialize();
        }

        // 启用采购协同
        if ("barenablecoll".equals(itemKey) || "new".equals(operationKey)) {
            evt.setCancel(true);
            showInitiateForm();
        }

        // 数据拖拽工具
        if ("bardragbilldata".equals(itemKey) || "bardragbilldata".equals(operationKey)) {
            evt.setCancel(true);
            IFormView formView = toolbar.getView();
            Collection<Object> supplierCollIds = new HashSet<>(16);
            if (formView instanceof ListView) {
                ListSelectedRowCollection selectedRows = ((ListView) formView).getSelectedRows();
                if (selectedRows != null && !selectedRows.isEmpty()) {
                    selectedRows.forEach(listSelectedRow -> {
                        supplierCollIds.add(listSelectedRow.getPrimaryKeyValue());
                    });
                }
            }
            showDragBillDataForm(supplierCollIds);
        }
    }

    /**
     * 无法直接关闭采购协同的供应商列表
     *
     * @param formShowParameter 列表
     */
    private void showInactiveForm(FormShowParameter formShowParameter) {
        // The form opens as a modal, and its close callback reuses "disableCollAction", so
        // closedCallBack refreshes the list once this form is closed.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId("pur_inactivecoll");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("780px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 关闭回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "disableCollAction"));

        this.getView().showForm(formShowParameter);
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent 返回参数
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("selectsupplieraction".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The branch acts only when the picker returns a row collection; any other return
            // value, including null, leaves the list unchanged.
            if (returnData instanceof ListSelectedRowCollection) {
                Collection<Long> supplierIds = new HashSet<>(64);
                // 收集所选供应商id
                for (ListSelectedRow supplier : (ListSelectedRowCollection) returnData) {
                    // The primary key is converted to a Long through its string form, so the key
                    // must print as a plain integer.
                    supplierIds.add(Long.parseLong(supplier.getPrimaryKeyValue().toString()));
                }

                Map<Long, Boolean> supplierUpdateInfoMap = new HashMap<>(supplierIds.size());
                supplierIds.forEach(supplierId -> {
                    // Each picked supplier maps to TRUE, meaning enable; the close path in
                    // confirmCallBack uses the same map shape with FALSE.
                    supplierUpdateInfoMap.put(supplierId, Boolean.TRUE);
                });
                Map<String, String> customParamMap = new HashMap<>(1);
                customParamMap.put(PurSupplierCollInitiateHelper.PROCESSSOURCE, "process");
                // 发起修改启用标识任务
                String taskId = PurSupplierCollInitiateHelper
                        .dispatchUpdateSupplierCollTask(supplierUpdateInfoMap, customParamMap);
                // 打开进度条
                showProcessTask(taskId);
                // The notice and refresh happen at once while the task is still running; the list
                // is refreshed again when the progress form closes.
                getView().showSuccessNotification(
                        ResManager.loadKDString("正在处理中，请稍后刷新列表查询。", "PurSupplierCollAssignList_4",
                                "scm-pur-formplugin"), Integer.parseInt("8000"));
                ((ListView) getView()).refresh();
            }
        }

        // 进度任务窗口关闭后，刷新列表信息
        if ("processTaskAction".equals(actionId)) {
            ((ListView) getView()).refresh();
        }
        // Closing pur_inactivecoll, opened by showInactiveForm with this id, refreshes the list so
        // it reflects what was closed from that form.
        if ("disableCollAction".equals(actionId)) {
            ((ListView) getView()).refresh();
        }
    }

    /**
     * 确认框的回调
     *
     * @param messageBoxClosedEvent 返回参数
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // 初始化兼容旧数据提示框确定按钮
        if ("verifyNeedInitializeAction".equals(callBackId)) {
            this.inactiveInitialize();
        }

        // 关闭采购协同，校验有无单据
        if ("disableCollAction".equals(callBackId) && messageBoxClosedEvent.getResult()
                .equals(MessageBoxResult.Yes)) {
            // These are the ids serialized in beforeItemClick, limited to suppliers whose
            // collaboration flag was still true.
            Collection<Long> supplierIds = SerializationUtils
                    .fromJsonString(messageBoxClosedEvent.getCustomVaule(), Collection.class);
            Map<Long, Boolean> supplierUpdateInfoMap = new HashMap<>(1024);

            // 有单据、需进一步确认的供应商ids
            Collection<Long> cannotCloseSupplierIds = new HashSet<>(1024);

            // 检验单据有无的供应商信息  key：供应商Id
            Map<Long, String> verifySupplierCollMap = PurSupplierCollInitiateHelper
                    .querySuppplierTryColseInfo(supplierIds);
            // Example: five suppliers with two present in the map give three entries mapped to
            // FALSE that are closed now, and two held back for the choice form.
            supplierIds.forEach(supplierId -> {
                if (!verifySupplierCollMap.containsKey(supplierId)) {
                    supplierUpdateInfoMap.put(supplierId, Boolean.FALSE);
                } else {
                    // 有单据的供应商缓存
                    cannotCloseSupplierIds.add(supplierId);
                }
            });

            // 无单据对象直接关闭
            if (!supplierUpdateInfoMap.isEmpty()) {
                Map<String, String> customParamMap = new HashMap<>(8);
                // The update runs synchronously with an empty parameter map, so no progress form
                // is shown for closing.
                PurSupplierCollInitiateHelper.updateSupplierColl(supplierUpdateInfoMap, customParamMap);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("关闭采购协同成功", "PurSupplierCollAssignList_9", "scm-pur-formplugin"),
                        Integer.parseInt("8000"));
                ((ListView) getView()).refresh();
            }

            // 有单据的供应商进入界面选择
            if (!cannotCloseSupplierIds.isEmpty()) {
                FormShowParameter formShowParameter = new FormShowParameter();
                // With the example above, the message reads 共5个供应商，关闭成功3个，失败2个, built from total,
                // directly closed and held-back counts.
                formShowParameter.setCustomParam("content",
                        ResManager.loadKDString("共{0}个供应商，关闭成功{1}个，失败{2}个",
                                "PurSupplierCollAssignList_7", "scm-pur-formplugin",
                                supplierIds.size(), supplierUpdateInfoMap.size(), cannotCloseSupplierIds.size()));
                // Only the held-back supplier ids go to the next form, serialized as JSON under
                // the shared constant key.
                formShowParameter.setCustomParam(SupplierAssignConstants.SUPPLIERIDS,
                        SerializationUtils.toJsonString(cannotCloseSupplierIds));
                // 打开无法直接关闭采购协同的供应商页面
                showInactiveForm(formShowParameter);
            } else {
                ((ListView) getView()).refresh();
            }
        }
    }

    /**
     * 初始化 数据
     */
    private void inactiveInitialize() {
        // 发起初始化任务
        String taskId = PurSupplierCollInitiateHelper.dispatchInitializeSupplierCollTask();
        // 打开进度条
        showProcessTask(taskId);
    }

    /**
     * 展示进度表单
     *
     * @param taskId 任务ID
     */
    private void showProcessTask(String taskId) {
        // 打开任务进度弹出框
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_taskprogress");
        // The task id is passed as the "taskId" custom parameter, which the progress form's plugin
        // reads when it creates its data; without it that form never starts its bar.
        param.setCustomParam("taskId", taskId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getOpenStyle().setTargetKey("taskId");
        // The progress form opens in view status as a modal, and its close callback
        // "processTaskAction" makes closedCallBack refresh this list.
        param.setStatus(OperationStatus.VIEW);
        //流程进度 关闭回调
        param.setCloseCallBack(new CloseCallBack(this, "processTaskAction"));
        this.getView().showForm(param);
    }

    /**
     * 打开 启用采购协同 的列表
     */
    private void showInitiateForm() {
        // 弹出供应商列表
        ListShowParameter listShowParameter = new ListShowParameter();
        //可迁移的供应商查询条件
        QFilter qFilter = PurSupplierCollInitiateHelper.assembleAvailableSupplierQFilter();
        // On top of the helper's filter, suppliers whose issuppcolla value is "1" are left out of
        // the picker.
        qFilter = qFilter.and(new QFilter("issuppcolla", "!=", "1"));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        listShowParameter.setFormId("bos_basedatatreelistf7");
        listShowParameter.setBillFormId("bd_supplier");
        // Lookup mode with multi-select makes the picker return a row collection, which
        // closedCallBack expects under "selectsupplieraction".
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setMustInput(true);
        listShowParameter.setShowClose(true);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        listShowParameter.setCaption(
                ResManager.loadKDString("选择供应商开启采购协同", "PurSupplierCollAssignList_6", "scm-pur-formplugin"));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 选择供应商 关闭回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectsupplieraction"));

        this.getView().showForm(listShowParameter);
    }

    /**
     * 打开单据数据拖拽工具窗口
     *
     * @param supplierCollIds 设置页面选中到的协同ids，如果已选中可展示对应供应商的单据数据拖拽打开
     */
    private void showDragBillDataForm(Collection<Object> supplierCollIds) {
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The collaboration ids are set only when present, so an empty selection opens the tool
        // with no supplier context.
        if (supplierCollIds != null && !supplierCollIds.isEmpty()) {
            formShowParameter.setCustomParam(SupplierAssignConstants.SUPPLIERCOLLIDS,
                    SerializationUtils.toJsonString(supplierCollIds));
        }
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId("pur_dragbilltool");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1376px");
        styleCss.setHeight("780px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        this.getView().showForm(formShowParameter);
    }

}
