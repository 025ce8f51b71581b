/*
 * Backs the purchase check bill's edit form: it keeps each material row's check prices and amounts
 * consistent, keeps the header total in step, and opens the source bills named in a row. A field
 * edit first runs the base class handling, then this class's own row recalculation, then re-sums
 * the header total. Unit-discount prices are checked before any recalculation, and a rejected edit
 * is put back to its old value. A link click resolves the target bill type from the row or by
 * probing several bill entities. It then opens the bill itself, or a list when one number matches
 * several bills. The confirm and audit buttons are hidden once the bill's confirm status is
 * confirmed, both after binding and after the confirm and agree-check operations.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 采购核对单编辑界面插件
 */
public class PurCheckEditPlugin extends PurCoreBillEditPlugin implements HyperLinkClickListener {

    /**
     * This calculator is separate from the one the base class holds, and this class uses it only
     * for the check-price fields in propertyChanged.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Button visibility depends on cfmstatus, so it is set only after the data is bound.
        this.setBarStatus();
        // Rows marked as presents (ispresent) carry no price, so their four actual check price and
        // amount fields are locked.
        this.setIsPersentUnable("materialentry", "ispresent", new String[]{"actcheckprice", "actchecktaxprice", "actcheckamount", "actchecktaxamount"});
    }

    /**
     * Walks every row of the given entry and disables the listed fields only on rows whose flag is
     * true; unflagged rows are left as they are. For example, if rows 0 and 2 are flagged,
     * setEnable(false, 0, ...) and setEnable(false, 2, ...) are called and row 1 is not touched.
     */
    public void setIsPersentUnable(String entry, final String ispresentProp, final String... entryprop) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity(entry);

        for (int i = 0; i < cols.size(); ++i) {
            DynamicObject row = cols.get(i);
            boolean ispresent = row.getBoolean(ispresentProp);
            if (ispresent) {
                this.getView().setEnable(false, i, entryprop);
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        // The base call runs first, so its per-row recalculation and its supplier and material
        // handling are done before this class's own check-price handling.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        ChangeData[] changeSets = e.getChangeSet();

        for (ChangeData changeSet : changeSets) {
            int rowIndex = changeSet.getRowIndex();
            Object newValue = changeSet.getNewValue();
            Object oldValue = changeSet.getOldValue();
            // Only qty and the four actual check price and amount fields trigger this calculator,
            // with an empty field suffix. Any other property falls through and only the total
            // below is recomputed.
            switch (propertyName) {
                case "qty":
                    this.iCalDynamic.proChanged(dataEntity, "materialentry", propertyName, "", rowIndex);
                    break;
                case "actchecktaxprice":
                case "actcheckprice": {
                    // A price edit is recalculated only if it passes the unit-discount check;
                    // otherwise checkIsCompliance has already restored the old value and nothing
                    // is recomputed.
                    boolean isCompliance = this.checkIsCompliance(propertyName, newValue, oldValue, "",
                            rowIndex);
                    if (isCompliance) {
                        this.iCalDynamic.proChanged(dataEntity, "materialentry", propertyName, "",
                                rowIndex);
                    }
                    break;
                }
                case "actchecktaxamount":
                case "actcheckamount":
                    this.iCalDynamic.proChanged(dataEntity, "materialentry", propertyName, "", rowIndex);
            }
        }

        // The grid is refreshed after all change sets are handled, so every recalculated row is
        // shown at once.
        this.getView().updateView("materialentry");
        // 更新核对单总实际含税金额
        DynamicObjectCollection entryCol = model.getDataEntity().getDynamicObjectCollection("materialentry");
        // The header total is rebuilt from every row after each change, not adjusted by the delta.
        // For example, rows with 100 and 50.5 give a sumtaxamount of 150.5.
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject row : entryCol) {
            sumAmount = sumAmount.add(row.getBigDecimal("actchecktaxamount"));
        }
        model.setValue("sumtaxamount", sumAmount);
    }

    /**
     * Returns false when a unit discount amount would exceed the price it is taken from, and in
     * that case writes oldValue back into the edited field. The suffix is appended to the discount
     * field names, so the same check can read differently suffixed discount fields.
     */
    private boolean checkIsCompliance(String fielKey, Object newValue, Object oldValue, String suffix,
                                      int rowIndex) {
        IDataModel model = this.getModel();
        String discountType = (String) model.getValue("discounttype" + suffix, rowIndex);
        String taxtype = (String) model.getValue("taxtype");
        BigDecimal discountRate = (BigDecimal) model.getValue("dctrate" + suffix, rowIndex);
        BigDecimal actchecktaxprice = (BigDecimal) model.getValue("actchecktaxprice", rowIndex);
        BigDecimal actcheckprice = (BigDecimal) model.getValue("actcheckprice", rowIndex);
        boolean isPresent = (boolean) model.getValue("ispresent", rowIndex);
        boolean isCompliance = true;
        boolean isTax = this.isContainTax(taxtype);
        // Present rows and other discount types always pass. For tax-inclusive types the discount
        // is compared with the tax-inclusive price, and otherwise with the net price. For example,
        // with a discount of 12 and actchecktaxprice 10 on a tax-inclusive bill, 12 > 10, so a tip
        // is shown and the edit is rejected.
        if (!isPresent && DiscountTypeEnum.UNITDIS.getVal().equals(discountType)) {
            if (isTax && discountRate.compareTo(actchecktaxprice) > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PurCheckEditPlugin_1",
                                "scm-pur-formplugin", new Object[0]));
                isCompliance = false;
            } else if (!isTax && discountRate.compareTo(actcheckprice) > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。", "PurCheckEditPlugin_2",
                                "scm-pur-formplugin", new Object[0]));
                isCompliance = false;
            }
        }

        // Restoring the old value keeps the row from keeping a price below its unit discount.
        if (!isCompliance) {
            model.setValue(fielKey, oldValue, rowIndex);
        }

        return isCompliance;
    }

    /**
     * Only the two tax-inclusive tax types count as containing tax; any other value, null
     * included, means prices are compared without tax.
     */
    protected boolean isContainTax(String taxType) {
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the material grid is what routes its hyperlink clicks to
        // hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("materialentry");
        // 增加超链接监听
        entryGrid.addHyperClickListener(this);
    }

    // 应付核对单来源单据编号的超链接跳转
    public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
        // Only clicks in the material grid are handled. The clicked field decides which bill type
        // is opened, and the field's value is the bill number.
        EntryGrid grid = (EntryGrid) heperLinkEvent.getSource();
        String gridKey = grid.getKey();
        String val = null;
        String entityKey = null;
        boolean isFindBill = false;
        String property = heperLinkEvent.getFieldName();
        if (gridKey.equals("materialentry")) {// 品目
            val = (String) grid.getModel().getValue(property);
            if ("inbillno".equals(property)) { // 来源采购入库单单据编号 点开
                Object srcBillTypeObj = grid.getModel().getValue("srcbilltype");
                // An scp-prefixed source type is mapped to its pur counterpart. Any mapped type
                // other than pur_receipt is used directly, and pur_receipt or a missing type falls
                // through to the lookups below.
                if (null != srcBillTypeObj
                        && !"pur_receipt".equals(srcBillTypeObj.toString().replace("scp", "pur"))) {
                    entityKey = srcBillTypeObj.toString().replace("scp", "pur");
                } else {
                    // The number is probed in a fixed order: receipt that is not a return, receipt
                    // return, inbound stock, then purchase return. The first entity that holds the
                    // number wins, and if none does, entityKey stays null.
                    if (QueryServiceHelper.exists("pur_receipt",
                            new QFilter[]{new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "0"))})) {
                        entityKey = "pur_receipt";
                    } else if (QueryServiceHelper.exists("pur_receipt_return", new QFilter[]{
                            new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "1"))})) {
                        entityKey = "pur_receipt_return";
                    } else if (QueryServiceHelper.exists("pur_instock",
                            new QFilter[]{new QFilter("billno", "=", val)})) {
                        entityKey = "pur_instock";
                    } else if (QueryServiceHelper.exists("pur_return",
                            new QFilter[]{new QFilter("billno", "=", val)})) {
                        entityKey = "pur_return";
                    }
                }
            } else if ("pobillno".equals(property)) { // 来源采购订单单据编号 点开
                entityKey = "pur_order";
            }
            // Sales outbound numbers are opened by assembleBill: the outbound bills are tried
            // first, and only if none match are sales returns tried, with a not-found message.
            // entityKey stays null on this path, so the showBillForm call below does nothing.
            if ("outbillno".equals(property)) { // 来源销售出库单编号
                // 先查出库单,若没有查到再查退货单
                isFindBill = this.assembleBill("pur_saloutstock", val, false);
                if (!isFindBill) {
                    this.assembleBill("pur_salreturn", val, true);
                }
            }
            // For the inbound and order links this opens the bill whose number matches; without a
            // resolved entity key nothing is opened.
            this.showBillForm(val, entityKey);
        }
    }


    /**
     * 通过编号跳转单据
     *
     * @param billKey key
     * @param billNo  单据编号
     * @return 是否找到对应单据
     */
    private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
        // Looks the bills up by number and opens them; the return value tells the caller whether
        // any bill matched, so it can try another bill type.
        boolean isFindBill = true;
        Map<String, Map<String, Object>> params = new HashMap<>(1);
        Map<String, Object> billNoMap = new HashMap<>(1);
        // A non-null number is passed to str2objs with a comma, and the result becomes an "in"
        // filter on billno. With a null number, the query gets no billno condition.
        if (null != billNo) {
            billNoMap.put("in", CommonUtil.str2objs(billNo.toString(), ","));
            params.put("billno", billNoMap);
        }
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, "id,billno", params);
        if (cols == null || cols.size() == 0) {
            if (isShowMsg) {
                this.getView().showMessage(
                        MessageFormat.format(ResManager.loadKDString("单据{0}不存在。", "PurCheckEditPlugin_0", "scm-pur-formplugin", new Object[0]),
                                billNo));
            }
            isFindBill = false;
        } else {
            List<Long> idList = DynamicObjectUtil.col2ListId(cols, "id");
            // Exactly one match opens that bill read-only in a new main tab. Several matches open
            // the list of that bill type, with the number passed as the billno custom parameter;
            // PurCoreListPlugin.setFilter turns such a parameter into a billno filter.
            if (idList.size() == 1) {
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam(billKey,
                        ShowType.MainNewTabPage, OperationStatus.VIEW, idList.get(0), null, null);
                this.getView().showForm(showParam);
            } else {
                Map<String, Object> customeParam = new HashMap<>(1);
                customeParam.put("billno", billNo);
                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam(billKey, customeParam,
                        null);
                this.getView().showForm(listParam);
            }
        }
        return isFindBill;
    }

    // 超链接跳转到对应单据
    public void showBillForm(Object val, String entityKey) {
        // Nothing happens unless both a bill number and an entity key are present.
        if (val != null && entityKey != null && !entityKey.isEmpty()) {
            List<Long> billPks = new ArrayList<>();
            DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), entityKey, "id",
                    new QFilter[]{new QFilter("billno", "=", val)}, "id");
            Throwable primaryError = null;

            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long pk = row.getLong("id");
                    // Null ids and ids already collected are skipped, so each bill is counted once
                    // even if the query returns it on more than one row.
                    if (pk != null && !billPks.contains(pk)) {
                        billPks.add(pk);
                    }
                }
            } catch (Throwable queryError) {
                primaryError = queryError;
                throw queryError;
            } finally {
                // The data set is closed whether or not reading it failed. If reading failed, an
                // error from closing is attached to the original error as suppressed rather than
                // replacing it.
                if (dataSet != null) {
                    if (primaryError != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }
            }
            // Only the first collected id is opened, read-only in a new main tab; when no id was
            // found a "does not exist" message names the number.
            if (!billPks.isEmpty()) {
                this.getView()
                        .showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage,
                                OperationStatus.VIEW, billPks.get(0), null, null));
            } else {
                this.getView().showMessage(MessageFormat.format(
                        ResManager.loadKDString("单据{0}不存在。", "PurCheckEditPlugin_0", "scm-pur-formplugin", new Object[0]), val));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // Confirm and agree-check can change cfmstatus, so the buttons are re-evaluated.
        switch (operateKey) {
            case "confirm":
            case "agreecheck":
                this.setBarStatus();
                break;
            case "submit":
                // After submit the bill is reloaded from storage by its primary key and the grid
                // is refreshed, so the form shows the values as saved.
                BillModel billModel = (BillModel)getModel();
                billModel.load(billModel.getPKValue());
                this.getView().updateView("materialentry");
                break;
        }
    }

    /**
     * Hides the confirm and audit buttons once cfmstatus equals the confirmed value. This method
     * never shows them again; any other status leaves them as they are.
     */
    private void setBarStatus() {
        IDataModel datamodel = this.getModel();
        if(datamodel.getValue("cfmstatus").equals(ConfirmStatusEnum.CONFIRM.getVal())){
            this.getView().setVisible(false, new String[]{"bar_confirm"});
            this.getView().setVisible(false, new String[]{"bar_audit"});
        }
    }
}
