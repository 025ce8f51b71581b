/*
 * Drives the purchase invoice edit form: it switches toolbar buttons and e-commerce invoice fields
 * after data binding, checks each operation before it runs, and runs follow-up work after a
 * successful operation. After a successful confirm, BOTP conversion rules are fetched through
 * PurInvoiceUtil.getBotpRule. If exactly one usable rule group exists, it goes straight to
 * toInvoice, which invokes the generateap operation with the rules serialized into an operate
 * option. Otherwise a modal selection list opens, and closedCallBack passes the chosen rule
 * numbers back into toInvoice. Reimbursement generation locks the bill id through MutexUtil and
 * keeps that id in the page cache. The lock is released when the opened bill closes, when
 * generation fails, or when this page is released.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.CreateAPBillSupportHelper;
import kd.scm.pur.business.PurInvoiceHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.common.PurInvoiceUtil;
import kd.scm.pur.common.ecinvoice.EcInvoiceFactory;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;
import kd.scm.pur.service.IPurInvoiceService;
import kd.scm.pur.servicehelper.ServiceFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Form plugin for the invoice bill; all model and view access goes through the inherited getModel
 * and getView, so every method works on the bill currently loaded in this page.
 */
public class PurInvoiceEditPlugin extends PurCoreBillEditPlugin {

    private static final Log log = LogFactory.getLog(PurInvoiceEditPlugin.class);
    /**
     * afterLoadData compares the supplier's primary key, as a string, with this value; on a match
     * it hides checkbillno and shows the requester, receiver and jd* fields.
     */
    private static final String JDSUPPLER = "486095512240421888";
    private static final String OP_GENERATE_REIMBURSE = "generatereimburse";
    private static final String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";
    private static final String HAS_PUSHED = "1";
    /**
     * checkStatus treats an entry whose isentrypay is empty or equal to this value as not yet
     * pushed downstream.
     */
    private static final String NOT_PUSH = "2";
    private static final String ISENTRYPAY = "isentrypay";
    private static final String OP_CONFIRM = "confirm";
    private static final String OP_CQ_SUBMITBID = "cq_submitbid";
    /**
     * closedCallBack matches this id with the literal "botpList", so the two must stay equal.
     */
    private static final String ACTION_BOTPLIST = "botpList";
    /**
     * Custom parameter key that passes the resolved e-commerce source to the pbd_logistics form.
     */
    public static final String PLATFORM = "platform";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // With no default "self" joint channel, the AP button shows and the confirm button hides;
        // with one, the reverse, so exactly one of the two is visible.
        boolean xhConfig = PurJointChannelHelper.hasDefaultJointChannel(new DynamicObject[]{dataEntity}, "self");
        if (!xhConfig) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_itemap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_confirm"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_itemap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_confirm"});
        }
        initEcView();
    }

    /**
     * Returns true only when the invoice type's number matches INVOICETYPE30, 26 or 27; a null
     * type yields false.
     */
    private boolean isOverseasOrDigitalInvoices(DynamicObject invoiceTypeDy) {
        if (invoiceTypeDy == null) {
            return false;
        }
        String invoiceType = invoiceTypeDy.getString("number");
        if (!InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType)
                && !InvoiceTypeEnum.INVOICETYPE26.getVal().equals(invoiceType)
                && !InvoiceTypeEnum.INVOICETYPE27.getVal().equals(invoiceType)) {
            return false;
        }
        return true;
    }

    /**
     * Only the first row of entryentity1 is examined; an empty entry collection leaves every
     * e-commerce field as it is.
     */
    protected void initEcView() {
        DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
        if (entryentity1.isEmpty()) {
            return;
        }
        String ecorderPk = entryentity1.get(0).getString("ecorder");
        String source;
        // An empty or "0" ecorder falls back to entryjdorder.id with the ECPLATFORM_JD source; if
        // that is also empty or "0", nothing changes.
        if (StringUtils.isEmpty(ecorderPk) || ("0".equals(ecorderPk))) {
            ecorderPk = entryentity1.get(0).getString("entryjdorder.id");
            if (StringUtils.isEmpty(ecorderPk) || "0".equals(ecorderPk)) {
                return;
            }
            source = EcPlatformEnum.ECPLATFORM_JD.getVal();
        } else {
            // Long.valueOf requires the ecorder value to be numeric, otherwise a
            // NumberFormatException is thrown.
            source = MalNewOrderUtils.getPlatformByEcOrderPk(Long.valueOf(ecorderPk));
        }
        GenericEcInvoiceService ecInvoiceService = EcInvoiceFactory.getEcInvoiceServiceBySource(source);
        // The factory yields null for a source without an invoice service, and then all three
        // e-commerce fields are hidden.
        if (ecInvoiceService != null) {
            DynamicObject ecOrderDyn = ecInvoiceService.queryEcOrderByPk(ecorderPk);
            // The child order column is kept only for the ECPLATFORM_JD source.
            if (!EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)) {
                this.getView().setVisible(false, new String[]{"entrychildorderid"});
            }
            if (null != ecOrderDyn) {
                this.getModel().setValue("ecinvoicestate", ecOrderDyn.getString("invoicestate"));
                this.getModel().setValue("ecinvoiceresult", ecOrderDyn.getString("invoiceresult"));
                // Copying the order's invoice state into the model would otherwise mark the bill
                // as modified and trigger a save prompt on close.
                this.getModel().setDataChanged(false);
            }
        } else {
            this.getView().setVisible(false, new String[]{"ecinvoicestate", "ecinvoiceresult", "entrychildorderid"});
        }
    }

    /**
     * 打开关联列表选择单据
     *
     * @param pkStr
     * @param ruleListMap
     * @param toBillType
     */
    private void openBotpListPage(String pkStr, Map<String, List<Object>> ruleListMap,
                                  String toBillType) {
        // Each rule group gets its own rule/tobilltype/pkstr trio, told apart by suffix: none for
        // instock, "1" for receipt, "11" for instockreturn (note "rule11", not "rules11"), then
        // receive and propertyconvert; the check_botp_list page must read the same keys.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("rules", ruleListMap.get("instock"));
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);
        param.put("rules1", ruleListMap.get("receipt"));
        param.put("tobilltype1", toBillType);
        param.put("pkstr1", pkStr);
        param.put("rule11", ruleListMap.get("instockreturn"));
        param.put("tobilltype11", toBillType);
        param.put("pkstr11", pkStr);

        param.put("rulereceive", ruleListMap.get("appurreced"));
        param.put("tobilltypereceive", toBillType);
        param.put("pkstrreceive", pkStr);

        param.put("rulepropertyconvert", ruleListMap.get("propertyconvert"));
        param.put("tobilltypepropertyconvert", toBillType);
        param.put("pkstrpropertyconvert", pkStr);
        // The modal page returns the chosen rules through closedCallBack under the botpList action
        // id.
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam(
                "check_botp_list", param,
                new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        this.getView().showForm(formParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "botpList":
                Object botpCondition = closedCallBackEvent.getReturnData();
                // Null return data means the list closed with no choice, so nothing is generated.
                if (botpCondition == null) {
                    return;
                }
                IFormView view = this.getView();
                BillModel model = (BillModel) this.getModel();
                // The bill is reloaded from the database so that the rule conversion runs on
                // persisted data rather than unsaved edits.
                model.load(model.getPKValue());
                DynamicObject obj = model.getDataEntity(true);
                // 前端返回规则
                Map<String, Object> result = (Map<String, Object>) botpCondition;
                Object ruleNumber = result.get("rule");
                Object ruleNumber1 = result.get("rule1");
                Map<String, String> rulesMap = new HashMap<String, String>();
                if (ruleNumber != null) {
                    rulesMap.put("instock", String.valueOf(ruleNumber));
                }
                if (ruleNumber1 != null) {
                    rulesMap.put("receipt", String.valueOf(ruleNumber1));
                }
                // Only with the XK config are the return, receivable-receipt and property-convert
                // rules forwarded. Example: result {rule: "R1", rule11: "R2"} without XK config
                // gives rulesMap {instock: "R1"}.
                if (ApiConfigUtil.hasXKScmConfig()) {
                    // 关联采购退货单
                    Object instockReturnRuleNo = result.get("rule11");
                    if (null != instockReturnRuleNo) {
                        rulesMap.put("instockreturn", String.valueOf(instockReturnRuleNo));
                    }
                    Object ruleReceive = result.get("rulereceive");
                    if (ruleReceive != null) {
                        rulesMap.put("appurreced", String.valueOf(ruleReceive));
                    }
                    Object rulePropertyConvert = result.get("rulepropertyconvert");
                    if (rulePropertyConvert != null) {
                        rulesMap.put("propertyconvert", String.valueOf(rulePropertyConvert));
                    }
                }
                toInvoice(obj, rulesMap);
                // Only cfmstatus is redrawn after generation; toInvoice has already invoked a
                // refresh.
                view.updateView("cfmstatus");

                break;
            case OP_GENERATE_REIMBURSE:
                // The reimbursement bill opened by afterDoOperation was closed, so the lock taken
                // for this bill is freed.
                releaseGenErMutex();
                break;
            default:
                break;
        }
    }

    /**
     * 校验签收状态为已签收且存在未生成下游单据的分录
     *
     * @return 校验是否通过
     */
    private boolean checkStatus() {
        boolean verifyFlag = true;
        boolean isAllPushed = true;
        // A refresh runs first so that the entry flags and cfmstatus below reflect the stored
        // bill.
        this.getView().invokeOperation("refresh");
        DynamicObjectCollection entryCol1 = this.getModel().getEntryEntity("entryentity1");
        // isAllPushed stays true only if every entry has a non-empty isentrypay other than "2"; an
        // empty entry collection also counts as all pushed. Example: flags "1" and "2" give false.
        for (DynamicObject entry : entryCol1) {
            if (!StringUtils.isEmpty(entry.getString(ISENTRYPAY)) && !NOT_PUSH.equals(entry.getString(ISENTRYPAY))) {
                continue;
            }
            isAllPushed = false;
        }
        if (isAllPushed) {
            this.getView().showMessage(
                    ResManager.loadKDString("单据已生成下游单据。", "PurInvoiceEditPlugin_0", "scm-pur-formplugin",
                            new Object[0]));
            verifyFlag = false;
        }
        // The two checks run independently, so both messages can appear, and either failure makes
        // the result false.
        if (!ConfirmStatusEnum.CONFIRM.getVal().equals(this.getModel().getDataEntity().getString("cfmstatus"))) {
            this.getView().showMessage(
                    ResManager.loadKDString("签收状态为已签收才能生成下游单据。", "PurInvoiceEditPlugin_1", "scm-pur-formplugin",
                            new Object[0]));
            verifyFlag = false;
        }

        return verifyFlag;

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
        // The primary key is compared as a string with the JDSUPPLER constant; a null supplier
        // keeps the default layout.
        if (null != supplier && StringUtils.equals(String.valueOf(supplier.getPkValue()), JDSUPPLER)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"checkbillno"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"reqperson"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"revname"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"jdchildorderid"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"jdinvoicestate"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"jdinvoiceresult"});

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            // The address was already checked in beforeItemClick, which cancels the click for an
            // empty or non-http(s) value, so openUrl gets only an http(s) address.
            case "bar_viewinvoice":
                String invAddress = this.getModel().getDataEntity().getString("invaddress");
                this.getView().openUrl(invAddress);
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (OP_GENERATE_REIMBURSE.equals(operateKey)) {
            // Public reimbursement needs a goods business type and a passing checkStatus; either
            // failure cancels the operation before it runs.
            if (!MalNewOrderUtils.checkIsGoodsBizTypeId(PurInvoiceUtil.getBizTypeId(this.getModel().getDataEntity(true)))) {
                this.getView().showTipNotification(ResManager.loadKDString("业务类型为商品类采购才能生成对公报销单。",
                        "PurInvoiceEditPlugin_7", "scm-pur-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!checkStatus()) {
                args.setCancel(true);
                return;
            }
        }

        // cq_submitbid and confirm follow the opposite rule to reimbursement: they are cancelled
        // for a goods business type.
        if (OP_CQ_SUBMITBID.equals(operateKey) || OP_CONFIRM.equals(operateKey)) {
            if (MalNewOrderUtils.checkIsGoodsBizTypeId(PurInvoiceUtil.getBizTypeId(this.getModel().getDataEntity(true)))) {
                this.getView().showTipNotification(ResManager.loadKDString("业务类型为非商品类采购才能生成应付。",
                        "PurInvoiceEditPlugin_8", "scm-pur-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        if ("generateap".equals(operateKey)) {
            FormOperate formOperate = (FormOperate) args.getSource();
            // Forcing a batch size of 1 makes generateap process bills one at a time.
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Follow-up actions run only when the operation returned a result that reports success.
        if (null == afterDoOperationEventArgs.getOperationResult() || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "cq_submitbid": {
                // checkStatus is run again here; it refreshes the bill and shows its own messages
                // on failure.
                if (!this.checkStatus()) {
                    return;
                }
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                Map<String, String> extParamMap = CreateAPBillSupportHelper.getAllExtendCQFields(new DynamicObject[]{dynamicObject});
                String message = "";

                try {
                    // A KDException is turned into its message, so a failure is shown to the user
                    // instead of propagating.
                    message = PurInvoiceHelper.singleToApBill(dynamicObject, extParamMap);
                } catch (KDException exception) {
                    message = exception.getMessage();
                }
                // An empty message (length 0 or 1) skips the display; otherwise the message is
                // shown and the bill is reloaded so that the status written by the conversion is
                // visible.
                if (message.length() > 1) {
                    this.getView().showMessage(message);
                    BillModel billModel = (BillModel) this.getModel();
                    billModel.load(billModel.getPKValue());
                    this.getView().updateView();
                }

                break;
            }
            case "logquery": {
                IFormView viewLogquery = this.getView();
                IDataModel dataModel = this.getModel();
                FormShowParameter param = null;
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity1");
                DynamicObject supplier = (DynamicObject) this.getModel().getDataEntity(true).get("supplier");
                // The supplier is assumed present; its id picks the e-commerce source used to look
                // up sub-order ids.
                Long supplierId = Long.valueOf(supplier.get("id").toString());
                String source = GenericEcInvoiceService.getSource(supplierId);
                //京东子订单
                DynamicObject jdOrderDyn = null;
                Set<String> dsChildOrderIds = new HashSet<String>();
                // A row with an entryjdorder contributes that order's number; a row without one
                // but with an ecorder contributes the sub-order id resolved for the source. The
                // set removes duplicates.
                for (DynamicObject entry : entrys) {
                    jdOrderDyn = entry.getDynamicObject("entryjdorder");
                    //无京东子订单时，按电商订单取对应的子订单ID
                    String dsChildOrderId = entry.getString("ecorder");
                    if (kd.bos.util.StringUtils.isNotEmpty(dsChildOrderId) && null == jdOrderDyn) {
                        String childOrderId = MalNewOrderUtils.getSubOrderId(source, dsChildOrderId);
                        if (null != childOrderId) {
                            dsChildOrderIds.add(childOrderId);
                        }
                    }
                    if (jdOrderDyn != null) {
                        dsChildOrderIds.add(jdOrderDyn.getString("number"));
                    }
                }
                // Any child order id opens the pbd_logistics modal for those orders; with none,
                // pur_invlogquery opens in a new main tab filtered to this bill's id and entity
                // name.
                if (dsChildOrderIds.size() > 0) {
                    //商城物流查询参数
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pbd_logistics");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> paramMap = new HashMap<String, Object>();
                    paramMap.put("ecChildOrderids", dsChildOrderIds);
                    paramMap.put("LOGISTICS_TYPE", "invoice");
                    paramMap.put(PLATFORM, source);
                    showParameter.setCustomParams(paramMap);
                    viewLogquery.showForm(showParameter);
                } else {
                    Map<String, Object> customFilter = new HashMap<String, Object>();
                    customFilter.put("pkidcoll", new Object[]{dataModel.getDataEntity().getPkValue()});//单据id
                    customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());//单据标识
                    param = BillFormUtil.assembleShowDynamicFormParam("pur_invlogquery", customFilter, null, ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                }
                break;
            }
            case OP_CONFIRM: {
                IFormView view = this.getView();
                if (!checkStatus()) {
                    return;
                }
                DynamicObject obj = this.getModel().getDataEntity(true);
                // Write-off is enabled when pur_updateparamconfig has a row with paramkey
                // writeoffkey and paramvalue Y.
                boolean enableWriteOffFlag = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "writeoffkey").and(new QFilter("paramvalue", "=", "Y"))});
                //销帐集成商标识
                if (ApiConfigUtil.hasEASScmConfig() && !ApiConfigUtil.hasXKScmConfig() && enableWriteOffFlag) {
                    //不使用配置的转换规则
                    this.toInvoice(obj, new HashMap<>(1024));
                    break;
                }
                Map<String, String> rulesMap = PurInvoiceUtil.getBotpRule(new DynamicObject[]{obj},
                        "otherbill");
                // Generation stops when no rules came back or when all five known rule keys are
                // empty.
                if (rulesMap.size() == 0 || (StringUtils.isEmpty(rulesMap.get("receipt")) && StringUtils.isEmpty(rulesMap.get("instock")) && StringUtils.isEmpty(rulesMap.get("instockreturn")) && StringUtils.isEmpty(rulesMap.get("appurreced")) && StringUtils.isEmpty(rulesMap.get("propertyconvert")))) {
                    view.showMessage(
                            ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。", "PurInvoiceEditPlugin_3",
                                    "scm-pur-formplugin", new Object[0]));
                    return;
                } else {
                    this.toConfirm(view, obj, rulesMap);
                }
                break;
            }
            case OP_GENERATE_REIMBURSE:
                String id = this.getModel().getDataEntity().getString("id");
                // Throws if another request already holds the lock for this bill id, so the
                // operation ends before any conversion.
                checkGenErMutex(id);
                List<Long> purInvoiceIds = new ArrayList<Long>();
                purInvoiceIds.add((Long) this.getModel().getDataEntity().getPkValue());
                IPurInvoiceService purInvoiceService = (IPurInvoiceService) ServiceFactory
                        .getService(IPurInvoiceService.class);
                try {
                    ConvertOperationResult convertOperationResult = purInvoiceService
                            .generatePublicReimburseBill(purInvoiceIds);
                    long targetId = 0;
                    // targetId ends as the last id returned, or 0 when the conversion produced no
                    // target bill.
                    for (Object successId : convertOperationResult.getTargetBillIds()) {
                        targetId = (long) successId;
                    }

                    // The bill opens in edit mode with a close callback, so closing it releases
                    // the lock through closedCallBack.
                    this.getView().showForm(BillFormUtil.assembleShowBillFormParam(PurInvoiceEditPlugin.ER_PUBLICREIMBURSEBILL, ShowType.MainNewTabPage, OperationStatus.EDIT, targetId, null,
                            new CloseCallBack(this, OP_GENERATE_REIMBURSE)));
                } catch (Exception e) {
                    log.warn(ExceptionUtil.getStackTrace(e));
                    releaseGenErMutex();
                    throw new KDBizException(e, new ErrorCode("generatePublicReimburseBill", e.getMessage()), new Object[0]);
                }
            default:
                break;
        }
    }

    private void toConfirm(IFormView view, DynamicObject obj, Map<String, String> rulesMap) {
        StringBuilder errorMessage = new StringBuilder();
        // The capacity is sized from the 0.75 load factor so the map does not resize while it is
        // filled.
        Map<String, List<Object>> ruleListMap = new HashMap<>((int) (rulesMap.size() / 0.75));
        rulesMap.forEach((k, v) -> {
            try {
                // Each rule value must parse as a JSON array. Parse failures are collected, and
                // any failure stops the whole confirm with one message.
                ruleListMap.put(k, JSONArray.fromObject(v));
            } catch (Exception e) {
                errorMessage
                        .append(ResManager.loadKDString("数据错误", "PurInvoiceEditPlugin_6",
                                "scm-pur-formplugin", new Object[0]))
                        .append(e.getLocalizedMessage());
            }

        });
        if (errorMessage.length() > 0) {
            view.showMessage(errorMessage.toString());
            return;
        }
        if (ruleListMap.size() > 0) {
            // A single group among receipt, instock, instockreturn or appurreced is applied
            // directly; several groups, or propertyconvert alone, open the selection list.
            // Example: {receipt} is direct, {receipt, instock} opens the list.
            if (ruleListMap.size() != 1
                    || (null == ruleListMap.get("receipt") && null == ruleListMap.get("instock")
                    && null == ruleListMap.get("instockreturn") && null == ruleListMap.get("appurreced"))) {

                openBotpListPage(String.valueOf(obj.getPkValue()), ruleListMap,
                        "otherbill");
            } else {
                if (null != ruleListMap.get("receipt")) {
                    toConfirm(view, obj, "receipt", ruleListMap);
                } else if (null != ruleListMap.get("instock")) {
                    toConfirm(view, obj, "instock", ruleListMap);
                } else if (null != ruleListMap.get("instockreturn")) {
                    toConfirm(view, obj, "instockreturn", ruleListMap);
                } else if (null != ruleListMap.get("appurreced")) {
                    toConfirm(view, obj, "appurreced", ruleListMap);
                }
            }
        }
    }

    private void toConfirm(IFormView view, DynamicObject obj, String ruleKey,
                           Map<String, List<Object>> ruleListMap) {
        // Only the first element of the chosen rule array is used; its error and number fields
        // decide the outcome.
        JSONObject json = JSONObject.fromObject(ruleListMap.get(ruleKey).get(0));

        // A non-empty error text from rule lookup is shown, and nothing is generated.
        if (!json.getString("error").isEmpty()) {
            this.getView().showMessage(
                    ResManager.loadKDString(json.getString("error"), "PurInvoiceEditPlugin_4",
                            "scm-pur-formplugin", new Object[0]));
            return;
        }
        Map<String, String> ruleMap = new HashMap<>();
        ruleMap.put(ruleKey, json.getString("number"));

        // instockreturn and appurreced rules produce a payable only with the XK config; without it
        // this call does nothing.
        if ("instockreturn".equals(ruleKey) || "appurreced".equals(ruleKey)) {
            if (ApiConfigUtil.hasXKScmConfig()) {
                toInvoice(obj, ruleMap);
            }
        } else {
            toInvoice(obj, ruleMap);
        }
    }

    /**
     * 生成采购应付
     *
     * @param obj
     * @param ruleMap
     */
    private void toInvoice(DynamicObject obj, Map<String, String> ruleMap) {
        OperateOption operateOption = OperateOption.create();
        // The rule map travels to the generateap operation as JSON under the ruleMap option
        // variable.
        String jsonRules = SerializationUtils.toJsonString(ruleMap);
        log.info("生成应付前botp规则为：{}", jsonRules);
        operateOption.setVariableValue("ruleMap", jsonRules);
        this.getView().invokeOperation("generateap", operateOption);
        // The refresh after generation brings in the statuses the operation wrote.
        getView().invokeOperation("refresh");
    }

    /**
     * Page-cache key holding the id of the bill whose reimbursement lock this page acquired.
     */
    private static final String SUCCESS_MUTEX = "successMutex";

    private void checkGenErMutex(String id) {
        // The lock is scoped by bill id, the pur_invoice entity and the reimbursement operation
        // key.
        boolean request = MutexUtil.request(id, "pur_invoice", OP_GENERATE_REIMBURSE);
        if (!request) {
            throw new KDBizException(ResManager.loadKDString("单据正在生成对公报销单，请稍后执行。",
                    "PurInvoiceEditPlugin_9", "scm-pur-formplugin", new Object[0]));
        }
        // 保存成功互斥锁值
        this.getPageCache().put(SUCCESS_MUTEX, id);
    }

    private void releaseGenErMutex() {
        String successMutex = this.getPageCache().get(SUCCESS_MUTEX);
        // With no cached id nothing is released. The cached value is not removed, so each later
        // call releases again for the same id.
        if (StringUtils.isNotEmpty(successMutex)) {
            MutexUtil.release(successMutex, "pur_invoice",
                    OP_GENERATE_REIMBURSE);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            case "bar_viewinvoice":
                String invAddress = this.getModel().getDataEntity().getString("invaddress");
                if (invAddress == null || invAddress.isEmpty() || !(invAddress.startsWith("https://") || invAddress.startsWith("http://"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。",
                            "PurInvoiceEditPlugin_5", "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the reimbursement lock when the page goes away, so a closed page does not keep
        // blocking generation for this bill.
        releaseGenErMutex();
    }

}
