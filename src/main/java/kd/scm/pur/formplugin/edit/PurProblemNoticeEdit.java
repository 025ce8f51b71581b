/*
 * Editing logic for a problem notice bill: it narrows the contact and responsible-person lookups,
 * fills a default responsible person on new bills, and keeps material rows consistent as fields
 * change. registerListener attaches this class as the before-lookup listener of both fields.
 * beforeF7Select then filters contacts by the business partner taken from the bill or its
 * supplier, and filters persons by the bill's organization. propertyChanged hands supplier changes
 * to the contact utility, fills material details and the base unit when a row's material changes,
 * and recomputes a row's base quantity from its quantity. That recomputation uses a public static
 * helper that works on a row object.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;

/**
 * <p>
 * 问题通知单表单编辑插件
 */
public final class PurProblemNoticeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 联系人注册
        final BasedataEdit contacter = this.getControl("contacter");
        // The control may be missing from the form layout, so the listener is only attached when
        // getControl finds it.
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
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String proName = beforeF7SelectEvent.getProperty().getName();
        final IDataModel model = this.getModel();
        final DynamicObject dataEntity = model.getDataEntity(true);
        switch (proName) {
            case "contacter":
                // 限定联系人为当前供应商的联系人
                final DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                final DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
                Long bizpartnerId = null;
                // The bill's own business partner takes precedence; the supplier's bizpartner_id
                // is used only when no partner is set on the bill.
                if (bizpartner != null) {
                    bizpartnerId = bizpartner.getLong("id");
                }
                if (bizpartnerId == null && supplier != null) {
                    bizpartnerId = supplier.getLong("bizpartner_id");
                }
                // A zero id counts as missing too. With no partner and a supplier whose
                // bizpartner_id is 0, the user sees the tip and the lookup is cancelled instead of
                // being opened without a partner filter.
                if (bizpartnerId == null || Objects.equals(bizpartnerId, 0L)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先填写供应商数据。", "PurProblemNoticeEdit_0", "scm-pur-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    beforeF7SelectEvent.getCustomQFilters()
                            .add(new QFilter("bizpartner", "=", bizpartnerId));
                }
                break;
            case "person":
                // 责任人根据单据组织进行过滤
                final DynamicObject org = dataEntity.getDynamicObject("org");
                // Without an organization, no filter is added, so the person lookup opens
                // unrestricted.
                if (org != null) {
                    beforeF7SelectEvent.getCustomQFilters()
                            .add(new QFilter("createorg", "=", org.getLong("id")));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        //新增是值为空时自动设置当前人为责任人
        final IDataModel model = this.getModel();
        final DynamicObject dataEntity = model.getDataEntity(true);
        final DynamicObject person = dataEntity.getDynamicObject("person");
        // A person already present when the new bill is created is kept; updateView pushes the
        // filled value to the control.
        if(person == null){
            this.getModel().setValue("person", PurBizPersonUtil.getBizPerson());
            this.getView().updateView("person");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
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
            case "materialid":
                rowIndex = e.getChangeSet()[0].getRowIndex();
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    //物料基本信息默认带出，包括物料号/代码，物料名称、规格型号、单位
                    MaterialUtil.materialChanged(model, propertyName, (DynamicObject) modelValue, "materialentry", rowIndex);
                    //单独给基本单位赋值
                    DynamicObject baseunit = ((DynamicObject) modelValue).getDynamicObject("baseunit");
                    // A material without a base unit leaves the row's current baseunitid as it
                    // was.
                    if(null != baseunit) {
                        model.setValue("baseunitid", null == baseunit ? 0L : baseunit.getPkValue(), rowIndex);
                    }
                }
                break;
            case "qty":
                rowIndex = e.getChangeSet()[0].getRowIndex();
                // The helper writes baseqty on the row object itself rather than through the
                // model, so the whole entry view is refreshed afterwards to show it.
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                updateEntryBasicQtyByLineIndex(entryRowEntity); // 物料行赋值 qty > baseqty
                this.getView().updateView("materialentry");
                break;
            default:
                break;
        }
    }
    
    public static void updateEntryBasicQtyByLineIndex(DynamicObject dynamicObject) {
        // A null row is ignored, so callers can pass a row lookup result without checking it
        // first.
        if(dynamicObject == null) {
            return;
        }
        // 更新基本数量字段,根据物料、变更后的行数量、数量单位、基本单位 换算基本数量
        BigDecimal newQty = dynamicObject.getBigDecimal("qty");
        
        DynamicObject materialObj = dynamicObject.getDynamicObject("materialid");
        DynamicObject unitObj = dynamicObject.getDynamicObject("unit");
        DynamicObject basicUnitObj = dynamicObject.getDynamicObject("baseunitid");
        // Material, unit and base unit are all needed for the conversion; if any of them is
        // missing, baseqty keeps its previous value.
        if(null != materialObj && null != unitObj && null != basicUnitObj) {
            BigDecimal basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
            // A null conversion result is stored as zero, so once the conversion runs, baseqty is
            // never left null.
            basicQty = null == basicQty ? BigDecimal.ZERO : basicQty;
            dynamicObject.set("baseqty",basicQty);
        }
    }
}
