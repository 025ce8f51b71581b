/*
 * Editing logic for a quality rectification bill that moves through ICA, PCA and verification
 * stages. Besides the contact and person lookup filters, it fills supplier contacts on import,
 * clears copied requirement dates that fall before the current cutoff, and derives the status tab
 * from the three stage statuses plus the cancel status. A confirm mode starts when the form is
 * opened with a "confirm" custom parameter, or after a successful confirmbefore operation. That
 * mode swaps the normal toolbar for confirm and return-confirm buttons, relabels the confirmhandle
 * control for the first pending stage, and rebuilds the problem type options. afterBindData reads
 * the "confirm" parameter to pick the mode, and afterDoOperation removes it and closes the view
 * when a confirm or return-confirm finishes on a form opened that way.
 */
package kd.scm.pur.formplugin.edit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.QualityRectificEnum;
import kd.scm.common.enums.QualityRectificStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.pur.common.enums.ProblemTypeEnum;
import kd.scm.pur.formplugin.PurCoreBillEditPlugin;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;

public final class PurQualityRectificEdit extends PurCoreBillEditPlugin
                        implements BeforeF7SelectListener {
    
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 联系人注册
        final BasedataEdit contacter = this.getControl("contacter");
        // Listeners are attached only for controls that exist on the form.
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this);
        }
        // 责任人注册
        final BasedataEdit person = this.getControl("person");
        if (person != null) {
            person.addBeforeF7SelectListener(this);
        }
    } 
    
    @Override
    public void afterImportData(final ImportDataEventArgs e) {
        super.afterImportData(e);
        // 导入调用供应商变化方法，带出默认联系人
        final Map<String, Object> sourceData = e.getSourceData();
        final Object source = e.getSource();
        // The raw import row only shows that a supplier value was supplied; the supplier object
        // handed to the contact utility is read from the bill model that raised the event.
        final Object supplier = sourceData.get("supplier");
        final IDataModel model = this.getModel();
        if (supplier != null) {
            final BillModel billModel = (BillModel) source;
            final DynamicObject supplierDy = billModel.getDataEntity().getDynamicObject("supplier");
            PurSupplierContacterUtil.supplierChange(model, supplierDy);
        }
    }
    
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        //新增是值为空时自动设置当前人为责任人
        final IDataModel model = this.getModel();
        final DynamicObject dataEntity = model.getDataEntity(true);
        final DynamicObject person = dataEntity.getDynamicObject("person");
        // Only an empty person is filled, so a value already present on the new bill is kept.
        if(person == null){
            this.getModel().setValue("person", PurBizPersonUtil.getBizPerson());
        }
    }
    
    @Override
    public void afterCopyData(final EventObject e) {
        super.afterCopyData(e);
        final IDataModel model = this.getModel();
        final DynamicObject dataEntity = model.getDataEntity(true);
        final Date icarequiretime = dataEntity.getDate("icarequiretime");
        final Date pcarequiretime = dataEntity.getDate("pcarequiretime");
        final Date verifyrequiretime = dataEntity.getDate("verifyrequiretime");
        // This is the cutoff for copied requirement times. A time strictly earlier than the cutoff
        // is cleared, while one equal to or after it is kept. For example, an ICA time before the
        // cutoff is cleared, while a PCA time set for a later day survives the copy.
        final Date endDate = DateUtil.formatStartDate(new Date());
        if (icarequiretime != null) {
            if (endDate.compareTo(icarequiretime) > 0) {
                this.getModel().setValue("icarequiretime", null);
            }
        }
        if (pcarequiretime != null) {
            if (endDate.compareTo(pcarequiretime) > 0) {
                this.getModel().setValue("pcarequiretime", null);
            }
        }
        if (verifyrequiretime != null) {
            if (endDate.compareTo(verifyrequiretime) > 0) {
                this.getModel().setValue("verifyrequiretime", null);
            }
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Any non-null value of the parameter opens the form in confirm mode; without it, the
        // normal toolbar is shown.
        if (null != customParams.get("confirm")) {
            confirmBefore(true);
        } else {
            confirmBefore(false);
        }
    }

    @Override
    protected String getStatusTabVal() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final String icastatus = dataEntity.getString("icastatus");
        final String pcastatus = dataEntity.getString("pcastatus");
        final String verifystatus = dataEntity.getString("verifystatus");
        final String cancelstatus = dataEntity.getString("cancelstatus");
        // A cancel status of "Z", in either letter case, marks the bill finished whatever the
        // stage statuses are.
        if ("Z".equalsIgnoreCase(cancelstatus)) { 
            return QualityRectificStatusEnum.FINISH.getValue();
        }
        // The tests run in order and the first match wins. The all-pending test comes before the
        // ICA test, so such a bill is shown as started.
        if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(icastatus)
                    && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus)
                    && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.START.getValue();
        }
        if (!QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                    && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus)
                    && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.ICA.getValue();
        }
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                    && !QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
                    && QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.PCA.getValue();
        }
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus) 
                    && QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
                    && !QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.VILIFY.getValue();
        }
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                    && QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
                    && QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
            return QualityRectificStatusEnum.FINISH.getValue();
        }
        // Combinations that no test covers return an empty string. For example, ICA confirmed, PCA
        // pending feedback and verification confirmed match none of the tests above.
        return "";
    }
    
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String fieldName = beforeF7SelectEvent.getProperty().getName();
        final IDataModel model = this.getModel();
        final DynamicObject dataEntity = model.getDataEntity(true);
        switch (fieldName) {
            case "contacter":
                // 限定联系人为当前供应商的联系人
                final DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                final DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
                Long bizpartnerId = null;
                if (bizpartner != null) {
                    bizpartnerId = bizpartner.getLong("id");
                }
                if (bizpartnerId == null && supplier != null) {
                    // The bill's business partner comes first, then the supplier's partner; a
                    // missing or zero id shows a tip and cancels the contact lookup.
                    bizpartnerId = supplier.getLong("bizpartner_id");
                }
                if (bizpartnerId == null || Objects.equals(bizpartnerId, 0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写供应商数据。", "PurQualityRectificationEdit_0", "scm-pur-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizpartnerId));
                }
                break;
            case "person":
                // 责任人根据单据组织进行过滤
                final DynamicObject org = dataEntity.getDynamicObject("org");
                // Without an organization, no filter is added to the person lookup.
                if (org != null) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg", "=", org.getLong("id")));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        final IDataModel model = this.getModel();
        int rowIndex = 0;
        Object modelValue = null;
        switch (propertyName) {
            case "supplier":
                // 供应商字段变更
                rowIndex = e.getChangeSet()[0].getRowIndex();
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    PurSupplierContacterUtil.supplierChange(model, (DynamicObject) modelValue);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Nothing happens after a failed operation or one with no result, so the current mode and
        // the parameter stay as they were.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "confirmbefore":
                    confirmBefore(true);
                    break;
                case "returnconfirm":
                    confirmBefore(false);
                    // The view is closed only when the form was opened in confirm mode; the
                    // parameter is removed afterwards in either case.
                    if (null != customParams.get("confirm")) {
                        this.getView().invokeOperation("close");
                    }
                    formShowParameter.getCustomParams().remove("confirm");
                    break;
                case "confirm":
                    // A form opened in confirm mode drops the parameter and closes after
                    // confirming; otherwise the bill is refreshed in place.
                    if (null != customParams.get("confirm")) {
                        formShowParameter.getCustomParams().remove("confirm");
                        this.getView().invokeOperation("close");
                    } else {
                        this.getView().invokeOperation("refresh");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void confirmBefore(final boolean status) {
        // Toolbar visibility follows the flag both ways. The field, label and combo setup runs
        // only when entering confirm mode, so leaving it does not reset them.
        setBottomVisible(status);
        if (status) {
            this.setFieldVisible();
            this.setNameBasedOnStatus();
            this.setProblemtypeCombo();
        }
    }

    private void setBottomVisible(final Boolean status) {
        // Confirm mode shows the confirm and return-confirm buttons and the confirmhandle control,
        // and hides the thirteen normal toolbar items; normal mode does the reverse.
        this.getView().setVisible(status, new String[] {"bar_confirm", "bar_returnconfirm"});
        this.getView().setVisible(!status, new String[] {"bar_submit", "bar_unsubmit", "bar_new", "bar_drawclaim", "bar_audit", 
                "bar_unaudit", "bar_confirmbefore", "bar_close", "bar_cancel", "bar_print", "bar_printsetting", "bar_more", "bar_refresh"});
        this.getView().setVisible(status, new String[] {"confirmhandle"});
    }
   
    private void setNameBasedOnStatus() {
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        final String icastatus = dataEntity.getString("icastatus");
        final String pcastatus = dataEntity.getString("pcastatus");
        final String verifystatus = dataEntity.getString("verifystatus");
        // Stages are checked in the order ICA, PCA, verification, and only the first pending one
        // sets the label. If none is pending, the control keeps its previous text.
        if (isPendingConfirmation(icastatus)) {
            setControlName(ResManager.loadKDString("ICA确认", "PurQualityRectificationEdit_1", "scm-pur-formplugin"));
            return;
        }
        if (isPendingConfirmation(pcastatus)) {
            setControlName(ResManager.loadKDString("PCA确认", "PurQualityRectificationEdit_2", "scm-pur-formplugin"));
            return;
        }
        if (isPendingConfirmation(verifystatus)) {
            setControlName(ResManager.loadKDString("验证确认", "PurQualityRectificationEdit_3", "scm-pur-formplugin"));
        }
    }

    /**
     * 设置问题类型下拉项：默认为已确认、待反馈两种，
     * ICA待确认时再增加ICA/PCA已确认
     */
    private void setProblemtypeCombo() {
        // The item list is built anew on each call, so the extra ICA/PCA option is dropped once
        // ICA is no longer pending.
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        final String icastatus = dataEntity.getString("icastatus");
        final ComboEdit comboEdit = this.getControl("problemtype");
        final List<ComboItem> list = new ArrayList<ComboItem>(8);
        final ComboItem comboItem = new ComboItem(new LocaleString(ProblemTypeEnum.CONFIRMED.getDesc()), ProblemTypeEnum.CONFIRMED.getValue());
        list.add(comboItem);
        final ComboItem comboItem1 = new ComboItem(new LocaleString(ProblemTypeEnum.PENDINGREFEEDBACK.getDesc()), ProblemTypeEnum.PENDINGREFEEDBACK.getValue());
        list.add(comboItem1);
        if (isPendingConfirmation(icastatus)) {
            final ComboItem comboItem2 = new ComboItem(new LocaleString(ProblemTypeEnum.ICAPCACONFIRMED.getDesc()), ProblemTypeEnum.ICAPCACONFIRMED.getValue());
            list.add(comboItem2);
        }
        comboEdit.setComboItems(list);
    }

    private static Boolean isPendingConfirmation(final String status) {
        // A stage counts as pending when it is waiting for confirmation or for re-feedback; a null
        // status matches neither.
        return QualityRectificEnum.PENDINGCONFIRMATION.getValue().equals(status)
                || QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(status);
    }

    private void setControlName(final String name) {
        final Map<String, Object> nameMap = new HashMap<>(8);
        final Map<String, Object> map = new HashMap<>(8);
        // Only a zh_CN entry is supplied in the text map sent for the confirmhandle control.
        nameMap.put("zh_CN", name);
        map.put("text", nameMap);
        this.getView().updateControlMetadata("confirmhandle", map);
    }

    /**
     * ICA、PCA均已确认且验证未确认时显示问题摘要字段
     */
    private void setFieldVisible() {
        // Statuses are read fresh on each call. This check runs only when confirm mode is entered,
        // and in every other status combination the summary field is hidden.
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final String icastatus = dataEntity.getString("icastatus");
        final String pcastatus = dataEntity.getString("pcastatus");
        final String verifystatus = dataEntity.getString("verifystatus");
        if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
                    && QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
                    && !QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
            this.getView().setVisible(true, "problemsummary");
        } else {
            this.getView().setVisible(Boolean.FALSE, "problemsummary");
        }
    }
    
}
