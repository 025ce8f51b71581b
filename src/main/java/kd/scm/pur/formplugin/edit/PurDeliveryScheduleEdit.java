/*
 * Edit-form plugin for the delivery schedule bill. Bills for which
 * PurDeliveryScheduleHelper.verifyIsDraw returns true cannot be copied. This is checked when a
 * form opens with the "checkcopyop" parameter and again when a Copy operation runs. Lookups on the
 * org, handler, receiving org, supplier contact, unit and warehouse fields get filters built from
 * the bill's current values. Property changes fill the supplier contact, the material name, base
 * unit and purchase unit, and recompute each row's base quantity. On every bind the promise
 * columns are styled. Clicking the outbound quantity link opens the related sales outbound bills.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.Copy;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.helper.SRMSetRowColorHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.pur.business.PurDeliveryScheduleHelper;
import kd.scm.pur.business.PurSalOutStockHelper;

/**
 * 交货计划单编辑页面插件
 */
public final class PurDeliveryScheduleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * The promise-related entry columns that setRowColor styles for every entry row.
     */
    private static String[] setColorPro = {"promiseqty", "promisedate", "supplierremark"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        Object checkcopyop = showParameter.getCustomParam("checkcopyop");
        // The check runs only when "checkcopyop" reads "true", compared case-insensitively.
        if (checkcopyop != null && "true".equalsIgnoreCase(checkcopyop.toString())) {
            Object pkId = ((BillShowParameter) showParameter).getPkId();
            // 验证是否为生成单
            if (pkId != null && PurDeliveryScheduleHelper.verifyIsDraw(Long.parseLong(pkId.toString()))) {
                e.setCancel(true);
                e.setCancelMessage(this.getDrawMessage());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }

        BasedataEdit person = this.getControl("person");
        if (person != null) {
            person.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryrcvorg = this.getControl("entryrcvorg");
        if (entryrcvorg != null) {
            entryrcvorg.addBeforeF7SelectListener(this);
        }

        // 供应商
        BasedataEdit supplier = this.getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }

        // 供应商联系人
        BasedataEdit supplierlink = this.getControl("supplierlink");
        if (supplierlink != null) {
            supplierlink.addBeforeF7SelectListener(this);
        }

        // 物料
        BasedataEdit material = this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        // 单位
        BasedataEdit unit = this.getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }

        BasedataEdit warehouse = this.getControl("warehouse");
        if (warehouse != null) {
            warehouse.addBeforeF7SelectListener(this);
        }

        // 关联出库单超链接
        EntryGrid grid = getView().getControl("materialentry");
        if (grid != null) {
            grid.addHyperClickListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Copy) {
            // The id is read from the model of the view that raised the Copy, which is the bill
            // being copied.
            Long billId = Long.parseLong(((Copy) source).getView().getModel().getDataEntity().getPkValue().toString());
            // 验证是否为生成单
            if (PurDeliveryScheduleHelper.verifyIsDraw(billId)) {
                // Cancelling stops the copy, and the error appears on the source view.
                args.setCancel(true);
                ((Copy) source).getView().showErrorNotification(this.getDrawMessage());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // 1.供应商——联系人
        switch (proName) {
            case "supplier": {
                // Only the first change's new value is read; a cleared supplier leaves the contact
                // as it is.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue instanceof DynamicObject) {
                    // A one-element set is built so the map-based partner lookup can be reused for
                    // a single partner.
                    HashSet<Long> bizpartnerIdSet = new HashSet<>(1);
                    Long bizpartnerId = null;
                    bizpartnerId = ((DynamicObject) newValue).getLong("bizpartner_id");
                    // 如果业务伙伴不为空，获取业务伙伴的第一个联系人
                    if (bizpartnerId != null) {
                        bizpartnerIdSet.add(bizpartnerId);
                        Map<Long, List<Long>> adminSupUserId = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(bizpartnerIdSet);
                        List<Long> userIds = adminSupUserId.get(bizpartnerId);
                        // 获取第一个供应商用户id赋值给供应商联系人
                        if (userIds != null && userIds.size() > 0) {
                            // The first enabled admin supplier user becomes the contact; when
                            // there is none, the contact is left unchanged.
                            this.getModel().setValue("supplierlink", userIds.get(0));
                        }
                    }
                }
                break;
            }
            //物料
            case "material":
                //修改物料名称、基本单位
                for (ChangeData changeData : e.getChangeSet()) {
                    //获取物料
                    Object changeDataNewValue = changeData.getNewValue();
                    int rowIndex = changeData.getRowIndex();
                    if (changeDataNewValue instanceof DynamicObject) {
                        DynamicObject material = ((DynamicObject) changeDataNewValue);
                        if (material.getLocaleString("name") != null) {
                            model.setValue("materialname", material.getLocaleString("name").toString(), rowIndex);
                        }
                        if (material.getDynamicObject("baseunit") != null) {
                            model.setValue("basicunit", material.getDynamicObject("baseunit").getPkValue(), rowIndex);
                        }
                        //物料中采购单位与物料采购信息中采购单位不同，则以物料采购信息中采购单位为准
                        DynamicObject materialsPurchase = BusinessDataServiceHelper.loadSingleFromCache("bd_materialpurchaseinfo",
                                new QFilter[]{new QFilter("masterid", "=", material.getLong("id"))});
                        if (materialsPurchase != null && materialsPurchase.getDynamicObject("purchaseunit") != null) {
                            // The unit from the material's purchase info is used only when that
                            // record and its purchase unit exist; otherwise the unit stays as it
                            // was.
                            model.setValue("unit", materialsPurchase.getDynamicObject("purchaseunit").getPkValue(), rowIndex);
                        }
                        // The base quantity is recomputed with the material itself as the non-null
                        // trigger value.
                        setBaseQty(model, rowIndex, changeDataNewValue);
                    }
                }
            // The material case has no break, so it continues here and recomputes the base
            // quantity once more for the first changed row.
            case "qty":
            case "unit": {
                //计算基本数量
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                Object newValue = e.getChangeSet()[0].getNewValue();
                this.setBaseQty(model, rowIndex, newValue);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 计算基本数量
     */
    private void setBaseQty(IDataModel model, int rowIndex, Object newValue) {
        // The base quantity stays 0 when the trigger value is null or when material, unit or basic
        // unit is missing. Otherwise CommonUtil converts qty from the row's unit into its basic
        // unit for that material.
        BigDecimal baseQty = BigDecimal.ZERO;
        if (null != newValue) {
            BigDecimal qty = new BigDecimal(String.valueOf(model.getValue("qty", rowIndex)));
            DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            DynamicObject basicunit = (DynamicObject) model.getValue("basicunit", rowIndex);
            if (null != material && null != unit && null != basicunit) {
                baseQty = CommonUtil.getDesQtyConv(material, unit, qty, basicunit);
            }
        }
        // The value is written in every case, so a row without enough data has its base quantity
        // reset to 0.
        model.setValue("basicqty", baseQty, rowIndex);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Styles are reapplied after each bind, so rows loaded with the bill are covered as well.
        setRowColor();
    }

    /**
     * 承诺详情颜色标记
     */
    private void setRowColor() {
        AbstractGrid grid = this.getView().getControl("materialentry");
        // One style set is built per current entry row, covering the columns in setColorPro.
        ArrayList<CellStyle> csList = SRMSetRowColorHelper.assmbleCellStyle(this.getModel().getEntryRowCount("materialentry"), setColorPro);
        grid.setCellStyle(csList);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The current material entry row supplies the row-level values that the unit and warehouse
        // filters need.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");

        // 1.供应商——联系人
        switch (proName) {
            // 采购组织
            case "org":
                // 只能选择权限内的采购组织
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs(getModel().getDataEntityType().getName())));
                break;
            case "supplierlink":
                // 由供应商获取
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                // 由业务往来获取
                DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
                Long bizpartnerId = null;
                if (bizpartner != null) {
                    bizpartnerId = bizpartner.getLong("id");
                }
                if (bizpartnerId == null && supplier != null) {
                    bizpartnerId = supplier.getLong("bizpartner_id");
                }

                // An id of 0 counts as missing, just like null.
                if (bizpartnerId == null || Objects.equals(bizpartnerId, 0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写供应商数据。",
                            "PurDeliveryScheduleEdit_0",
                            "scm-pur-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    // This break leaves the switch at once, so no filter is added after
                    // cancelling.
                    break;
                } else {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizpartnerId));
                }

                break;
            case "person":
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org != null) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg", "=", org.getLong("id")));
                }
                break;
            // 收货组织
            case "entryrcvorg":
                // 只能选择权限内的存货组织
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in",
                        OrgUtil.getAllInvViewPermissionOrgs(getModel().getDataEntityType().getName())));
                break;
            case "unit":
                // A unit can be chosen only after a material is set on the current row.
                Object masterMaterial = getModel().getValue("material", rowIndex);
                if (masterMaterial == null) {
                    // 请先选择物料信息
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息。",
                            "PurDeliveryScheduleEdit_1",
                            "scm-pur-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    DynamicObject baseUnit = (DynamicObject) getModel().getValue("basicunit", rowIndex);
                    // When the row has no basic unit, 0 is passed as the source unit id.
                    long srcmuId = baseUnit == null ? 0 : (Long) baseUnit.getPkValue();
                    DynamicObject material = (DynamicObject) masterMaterial;
                    Long masterMaterialId = (Long) material.getPkValue();
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    // The list is restricted to the auxiliary units returned for this material and
                    // source unit. The filter goes into the list filter parameter rather than the
                    // custom filters.
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            case "warehouse":
                Object entryrcvorg = getModel().getValue("entryrcvorg", rowIndex);
                if (entryrcvorg != null) {
                    QFilter qFilter = null;
                    try {
                        // Warehouses are filtered as base data controlled by the row's receiving
                        // org.
                        qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", ((DynamicObject) entryrcvorg).getLong("id"));
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    } catch (Exception exception) {
                        // When building the filter fails, the exception is recorded and the lookup
                        // opens without the org filter.
                        SRMStoreExceptionTraceHelper.saveExceptionData(exception);
                    }
                } else {
                    // Without a receiving org, a tip is shown and the lookup is cancelled.
                    selectMessage();
                    beforeF7SelectEvent.setCancel(true);
                }
            // The warehouse case reaches this default, which only breaks, so nothing else happens.
            default:
                break;
        }
    }

    private void selectMessage() {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择收货组织。",
                "PurDeliveryScheduleEdit_2",
                "scm-pur-formplugin"));
    }

    /**
     * 复制拦截信息
     */
    private String getDrawMessage() {
        // The same message is used when blocking a copy at form open and at the Copy operation.
        return ResManager.loadKDString("关联生成的单据不支持复制。",
                "PurDeliveryScheduleEdit_3",
                "scm-pur-formplugin");
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only the outbound quantity column opens a linked form; clicks on other hyperlink columns
        // do nothing.
        if ("sumoutstockqty".equals(fieldName)) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity("materialentry", hyperLinkClickEvent.getRowIndex());
            // The entry row's id is used to collect the related sales outbound bill ids, which are
            // then shown in a "pur_saloutstock" form.
            Object entryPrimaryKeyValue = dynamicObject.get("id");
            FormShowParameter formShowParameter = PurSalOutStockHelper.assembleShowParameter("pur_saloutstock", "pur_saloutstock", PurDeliveryScheduleHelper.assembleLinkSalOutBillIds(entryPrimaryKeyValue));
            getView().showForm(formShowParameter);
        }
    }
}
