/*
 * Edit-form plugin for the claim bill. It narrows the contact and handler lookups, fills in a
 * default handler on new bills, and keeps the header's total claim tax amount equal to the sum of
 * the material entry rows. It also switches the form between a normal mode and a claim mode. The
 * mode is stored as the "claim" key in the form show parameter's custom params. init writes that
 * key after the claim, confirm and return operations, and afterBindData reads it back on every
 * bind, so the mode survives a rebind. Each mode switch also swaps the toolbar buttons and the
 * required state of the disposal fields.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;

/**
 * 索赔
 */
public final class PurClaimEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {


    /**
     * Routes the F7 lookups of both fields to beforeF7Select below, and skips a registration when
     * the control lookup returns null.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contacter = this.getControl("contacter");
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this);
        }

        BasedataEdit person = this.getControl("person");
        if (person != null) {
            person.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The field name chooses which filter, if any, is added to the lookup list.
        String proName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 1.供应商——联系人
        switch (proName) {
            case "contacter":
                // 由供应商获取
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                // 由业务往来获取
                DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
                // An explicit business partner on the bill takes precedence; the supplier's
                // bizpartner_id is used only when no business partner is set.
                Long bizpartnerId = null;
                if (bizpartner != null) {
                    bizpartnerId = bizpartner.getLong("id");
                }
                if (bizpartnerId == null && supplier != null) {
                    bizpartnerId = supplier.getLong("bizpartner_id");
                }
                // An id of 0 counts as missing. For example, a supplier whose bizpartner_id is 0
                // and no business partner on the bill gives a tip and a cancelled lookup.
                if (bizpartnerId == null || Objects.equals(bizpartnerId, 0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写供应商数据。",
                            "PurClaimEdit_0", "scm-pur-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Only contacts belonging to the resolved business partner are listed.
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizpartnerId));
                }
                break;
            case "person":
                DynamicObject org = dataEntity.getDynamicObject("org");
                // Handlers are limited to those whose createorg matches the bill's org; with no
                // org set, the list is shown unfiltered.
                if (org != null) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg", "=", org.getLong("id")));
                }
                break;
            default:
                break;
        }
    }


    /**
     * 新增默认业务员
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理人默认业务员
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取采购员
        DynamicObject person = dataEntity.getDynamicObject("person");
        // The default is applied only when the handler is still empty, so a value already present
        // after creation is kept.
        if (person == null) {
            getModel().setValue("person", PurBizPersonUtil.getBizPerson());
        }
    }

    /*******************************************************  实现绑定数据后的操作  ****************************************************/
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The key written by init decides the mode again after each bind, which keeps claim mode
        // across reloads of the same view.
        if (null != customParams.get("claim")) {
            init(true);
        } else {
            init(false);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        //记录改变的行索引
        int rowIndex = 0;
        Object modelValue = null;
        // rowIndex is taken only from the first entry of the change set, so only one row is
        // handled per event.
        switch (propertyName) {
            case "supplier":
                //索引
                rowIndex = e.getChangeSet()[0].getRowIndex();

                //获取选定的值
                modelValue = model.getValue(propertyName, rowIndex);
                // A cleared supplier, or any value that is not a DynamicObject, leaves the contact
                // fields untouched.
                if (modelValue instanceof DynamicObject) {
                    PurSupplierContacterUtil.supplierChange(model, (DynamicObject) modelValue);
                }
                break;
            case "materialid":
                //索引
                rowIndex = e.getChangeSet()[0].getRowIndex();
                //获取选定的值
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    //物料改变
                    MaterialUtil.materialChanged(model, propertyName, (DynamicObject) modelValue, "materialentry", rowIndex);
                }
                break;
            case "claimtaxamount":
                // The total is rebuilt from every row rather than adjusted by the changed amount.
                // For example, rows of 100 and 50.5 give a total of 150.5 whichever row was
                // edited.
                BigDecimal sumtaxamount = BigDecimal.ZERO;
                DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : dynamicObjectCollection) {
                    BigDecimal claimtaxamount = entry.getBigDecimal("claimtaxamount");
                    sumtaxamount = sumtaxamount.add(claimtaxamount);
                }
                model.setValue("sumtaxamount", sumtaxamount);

                // Refreshes the total field's display after the model value is set.
                this.getView().updateView("sumtaxamount");

                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // Operations that failed or returned no result cause no mode change and no refresh.
        if (null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "comfirmexe":
                    // 有附件时保存单据
                    AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
                    // The bill is saved only when the attachment panel holds at least one
                    // attachment.
                    List<Map<String, Object>> data = attachmentPanel.getAttachmentData();
                    if (data != null && !data.isEmpty()) {
                        this.getView().invokeOperation("save");
                    }
                // "comfirmexe" has no break, so after the optional save it also runs this case and
                // leaves claim mode.
                case "returnclaimexe":
                    init(false);
                    break;
                case "claimexe":
                    // A successful claim operation switches the form into claim mode.
                    init(true);
                    break;
                case "historyversion":
                    Map<String, Object> params = new HashMap<>(8);
                    // The current bill number is passed as a parameter to the "pur_claim" list
                    // form that is opened.
                    String billno = dataEntity.getString("billno");
                    params.put("billno", billno);
                    ListShowParameter listParam = BillFormUtil.assembleShowListFormParam("pur_claim", params, null);
                    this.getView().showForm(listParam);
                    break;
                default:
                    break;
            }

            // Both operations that leave claim mode reload the bill afterwards.
            if ("returnclaimexe".equals(operateKey) || "comfirmexe".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /*******************************************************  私有方法  ****************************************************/

    /**
     * 表单状态以及按钮同步
     *
     * @param status True：索赔，False：撤销索赔
     */
    private void init(Boolean status) {
        if (status) {
            // The presence of this key is exactly what afterBindData tests, so writing or removing
            // it here fixes the mode for later binds.
            this.getView().getFormShowParameter().getCustomParams().put("claim", "claim");
        } else {
            this.getView().getFormShowParameter().getCustomParams().remove("claim");
        }
        // Field visibility and requirement are updated first, then the toolbar buttons.
        setVisiable(status);
        doFeedEnableBtn(status);
    }

    /**
     * 控制菜单按钮
     *
     * @param status 表单状态, True 是索赔，False 为默认显示
     */
    private void doFeedEnableBtn(Boolean status) {
        // The two button groups get opposite visibility. In claim mode only confirm and return are
        // shown; otherwise they are hidden and the normal toolbar is shown.
        this.getView().setVisible(status,
                "bar_comfirmexe",
                "bar_returnclaimexe"
        );
        this.getView().setVisible(!status,
                "bar_new",
                "bar_draw",
                "bar_del",
                "bar_save",
                "bar_modify",
                "bar_submit",
                "bar_audit",
                "bar_claimexe",
                "bar_cancel",
                "bar_historyversion",
                "bar_print",
                "bar_more",
                "bar_refresh",
                "bar_close"
        );
    }

    /**
     * 索赔信息显示及必填控制
     */
    private void setVisiable(boolean status) {
        //切换索赔信息，是则显示，否则隐藏
        this.getView().setVisible(status,
                "fs_claiminfo");

        //必填项标注
        ComboEdit disposaltype1 = this.getControl("disposaltype1");
        // The disposal type and note are required only in claim mode and optional otherwise.
        disposaltype1.setMustInput(status);
        TextEdit disposalnote1 =  this.getControl("disposalnote1");
        disposalnote1.setMustInput(status);
    }
}
