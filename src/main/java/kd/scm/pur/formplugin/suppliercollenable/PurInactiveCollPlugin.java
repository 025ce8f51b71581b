/*
 * Sets up and runs an inactivation of supplier collaboration for a batch of suppliers passed in by
 * the caller. When the form is created, the JSON list of supplier ids in the custom parameters
 * fills one entry row per supplier, and a fixed warning is shown. Clicking "confirminactive"
 * gathers the suppliers from those rows, dispatches one background task for all of them, and opens
 * a modal progress form; closing that form also closes this one. The "viewdetail" operation opens
 * the pur_inactiveresult report for the current row's supplier, which PurInactiveResultPlugin
 * reads to filter its rows.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/**
 * 供应商协同禁用处理:用于发起供应商协同禁用任务
 */

public final class PurInactiveCollPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        this.addClickListeners(new String[]{"confirminactive", "selectdataclose"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Without the supplier id parameter the entry is left untouched, and only the warning
        // label below is set.
        Object supplierIdsParam = this.getView().getFormShowParameter().getCustomParam(SupplierAssignConstants.SUPPLIERIDS);

        if (supplierIdsParam != null) {
            Object contentString = this.getView().getFormShowParameter().getCustomParam("content");

            if (contentString != null && !contentString.toString().isEmpty()) {
                Label content = this.getView().getControl("content");
                content.setText(contentString.toString());
            }

            // The parameter is a JSON array of supplier ids, and each element becomes one entry
            // row.
            Collection<Long> supplierIds = SerializationUtils.fromJsonString(supplierIdsParam.toString(), Collection.class);

            TableValueSetter supplierData = new TableValueSetter();

            AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();

            // rowIndex keeps both set calls of one supplier on the same row: ids [101, 102] give
            // row 0 = 101 and row 1 = 102, each starting with verifyresult "fail".
            int rowIndex = 0;

            for (Long supplier : supplierIds) {
                supplierData.set("verifyresult", "fail", rowIndex);
                supplierData.set("supplier", supplier, rowIndex);
                rowIndex += 1;
            }

            // Existing rows are removed first, so the entry holds exactly the passed suppliers;
            // the batch insert runs between beginInit and endInit, and updateView then pushes the
            // new rows to the client.
            formDataModel.deleteEntryData("entryentity");
            formDataModel.beginInit();
            formDataModel.batchCreateNewEntryRow("entryentity", supplierData);
            formDataModel.endInit();
            this.getView().updateView();
        }
        Label warning = this.getView().getControl("warning");

        // The label is only filled when the form layout contains a "warning" control.
        if (warning != null) {
            warning.setText(ResManager.loadKDString("注意：以下供应商存在未结项，建议处理后再关闭采购协同。如果立即关闭，后续启用协同需要调整处理。", "PurInactiveCollPlugin_0", "scm-pur-formplugin"));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Object source = evt.getSource();
        if (source instanceof Button && "confirminactive".equals(((Button) source).getKey())) {
            // Every supplier in the entry maps to Boolean.FALSE, the flag sent for this
            // inactivation request; a supplier that appears on two rows becomes one key.
            Map<Long, Boolean> supplierUpdateInfoMap = new HashMap<Long, Boolean>(1024);
            Map<String, String> customParamMap = new HashMap<String, String>(1);

            DynamicObjectCollection entryRows = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryRows) {
                Long supplierId = row.getLong("supplier.id");
                supplierUpdateInfoMap.put(supplierId, Boolean.FALSE);
            }

            // With an empty entry no task is dispatched and no progress form is opened.
            if (!supplierUpdateInfoMap.isEmpty()) {
                String taskId = PurSupplierCollInitiateHelper.dispatchUpdateSupplierCollTask(supplierUpdateInfoMap, customParamMap);
                this.showProcessTask(taskId);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "processTaskAction" is the callback id set by showProcessTask, so only the closing of
        // the progress form closes this view.
        if ("processTaskAction".equals(actionId)) {
            this.getView().close();
        }
    }

    /**
     * Opens pur_taskprogress as a read-only modal that receives the task id and reports back
     * through the "processTaskAction" close callback.
     */
    private void showProcessTask(String taskId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_taskprogress");
        param.setCustomParam("taskId", taskId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getOpenStyle().setTargetKey("taskId");
        param.setStatus(OperationStatus.VIEW);
        param.setCloseCallBack(new CloseCallBack(this, "processTaskAction"));
        this.getView().showForm(param);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("viewdetail".equals(operateKey)) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject currentRow = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            // When the entry has no current row, nothing is opened.
            if (currentRow != null) {
                showInactiveForm(currentRow.getLong("supplier.id"));
            }
        }
    }

    /**
     * Opens the result report as a 960 by 780 pixel modal, passing a single supplier id under
     * SUPPLIERCOLLIDS, which PurInactiveResultPlugin turns into a supplier.id filter.
     */
    private void showInactiveForm(Long supplierId) {
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId("pur_inactiveresult");
        formShowParameter.setCustomParam(SupplierAssignConstants.SUPPLIERCOLLIDS, supplierId);

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("780px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        this.getView().showForm(formShowParameter);
    }

}
