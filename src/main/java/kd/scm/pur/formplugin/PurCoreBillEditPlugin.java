/*
 * Acts as the base edit plugin for purchase core bills and handles their shared form events. Each
 * field change is first recalculated on its material entry row through a calculator. The plugin
 * then fills dependent values when a supplier or material changes. The status tab named by
 * getStatusTabVal is activated after data binding and again after a successful audit or unaudit.
 * Toolbar and operation handlers open the log forms for the current bill, passing its primary key
 * and entity name as custom parameters.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.SupplierChangeUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 采购核心单据编辑界面插件
 */
public class PurCoreBillEditPlugin extends AbstractBillPlugIn {

    /**
     * Each plugin instance creates its own calculator; propertyChanged uses it to recalculate the
     * changed row of the material entry.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

    protected static String MATERIAL_ENTRY_KEY = "materialentry";
    protected static int DEFAULT_ENTRY_COUNT = 1;

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        IDataModel dataModel = this.getModel();
        String clickKey = evt.getItemKey();
        Map<String, Object> customFilter = new HashMap<>();
        // The log form receives the current bill's primary key as a one-element array and its
        // entity name under ENTRY_KEY.
        customFilter.put("pkidcoll", new Object[] {dataModel.getDataEntity().getPkValue()});
        customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());
        FormShowParameter param = null;
        switch (clickKey) {
            case "bar_loginput":
                param = BillFormUtil.assembleShowDynamicFormParam("scp_loginfo", customFilter, null, ShowType.NonModal);
                break;
        }
        // Any other toolbar key leaves param null, and no form is opened for it.
        if (param != null) {
            this.getView().showForm(param);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tab key is the subclass's status value plus "tab"; with the default empty value it
        // is just "tab".
        BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
        // Clearing the changed flag keeps the values set while binding from counting as user edits
        // on the freshly opened bill.
        this.getModel().setDataChanged(false);
    }

    /**
     * 获得不同单据状态下展现的状态tab，子类实现
     * 
     * @return 状态tab字段值
     */
    protected String getStatusTabVal() {
        return "";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void loadData(LoadDataEventArgs e) {
        e.getDataEntity();
    }

    @Override
    public void afterLoadData(EventObject e) {
        e.getSource();
    }

    public void initEntryDefaultData(DynamicObject entry) {
        // 子类实现
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        int rowIndex = 0;
        // 计字动态属性处理，数量改变时影响单体金额，含税金额和其他计字动态属性
        ChangeData[] changeSets = e.getChangeSet();
        // Every changed row is recalculated for every property, so edits to several rows at once
        // update each of them.
        for (ChangeData changeSet : changeSets) {
            int changeRowIndex = changeSet.getRowIndex();
            this.iCalDynamic.proChanged(model.getDataEntity(true), MATERIAL_ENTRY_KEY,
                    propertyName, changeRowIndex);
        }

        Object modelValue = null;
        // Supplier and material are handled for every changed row, so a batch change across rows
        // fills each row.
        for (ChangeData changeSet : changeSets) {
            // Dependent values are filled only when the new supplier or material value is an
            // actual DynamicObject; a cleared value triggers nothing.
            switch (propertyName) {
                case "supplier":
                    rowIndex = changeSet.getRowIndex();
                    modelValue = model.getValue(propertyName, rowIndex);
                    if (modelValue instanceof DynamicObject) {
                        SupplierChangeUtil.supplierChange(model, (DynamicObject) modelValue);
                    }
                    break;
                case "material":
                    rowIndex = changeSet.getRowIndex();
                    modelValue = model.getValue(propertyName, rowIndex);
                    if (modelValue instanceof DynamicObject) {
                        MaterialUtil.materialChanged(model, propertyName, (DynamicObject) modelValue,
                                MATERIAL_ENTRY_KEY, rowIndex);
                    }
                    break;
            }
        }
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
        e.getProperty().getName();
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The status tab and log handling run only after a successful operation; a failed or
        // result-less operation changes nothing.
        if (null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "audit":
                    // 更新状态栏
                    BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
                    break;
                case "unaudit":
                    // 更新状态栏
                    BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
                    break;
                case "sendlogquery":
                    IDataModel dataModel = this.getModel();
                    Map<String, Object> customFilter = new HashMap<>(2);
                    customFilter.put("pkidcoll",
                            new Object[] {dataModel.getDataEntity().getPkValue()});
                    customFilter.put("ENTRY_KEY",
                            dataModel.getDataEntity().getDataEntityType().getName());
                    FormShowParameter param = null;
                    // isFromSupplier is set to false so the log query form gets this flag along
                    // with the bill key and entity name.
                    customFilter.put("isFromSupplier", Boolean.FALSE);
                    param = BillFormUtil.assembleShowDynamicFormParam("pur_logquery", customFilter, null,
                            ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                    break;
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
