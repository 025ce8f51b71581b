/*
 * List page logic for invoice sign-in bills (pur_invoice): it sets toolbar visibility, opens
 * linked check bills, narrows the list, and follows up on completed operations. After a successful
 * "confirm", the selected bills are checked by checkStatus and reloaded by getSelectObjs.
 * toConfirm then resolves conversion rules: it either invokes "generateap" with a JSON rule map at
 * once, or opens the check_botp_list dialog, whose close callback invokes "generateap" with the
 * chosen rules. Public reimbursement generation locks each invoice id through MutexUtil and keeps
 * the ids in the page cache, so the locks last until the reimbursement page closes, generation
 * fails or this page is released. currentObj carries the bill chosen in beforeItemClick into
 * itemClick.
 */
package kd.scm.pur.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurInvoiceJointHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.common.PurInvoiceUtil;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;
import kd.scm.pur.service.IPurInvoiceService;
import kd.scm.pur.servicehelper.ServiceFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @Description 发票签收单-列表插件
 * 
 */
public class PurInvoiceListPlugin extends PurFilterInitListPlugin {
    private static final Log log = LogFactory.getLog(PurInvoiceListPlugin.class);
    /**
     * One string does three jobs here: the operation key, the mutex action name passed to
     * MutexUtil, and the close callback id that closedCallBack uses to release those locks.
     */
    private static final String GENERATE_REIMBURSE = "generatereimburse";
    /**
     * Set by beforeItemClick only for the "tblviewinvoice" item, and read by itemClick for the
     * same item. The cancel in beforeItemClick keeps itemClick from running when no bill is
     * selected.
     */
    private DynamicObject currentObj = null;
    /**
     * Custom parameter key under which the log query branch passes the source platform to the
     * pbd_logistics form.
     */
    public static final String PLATFORM = "platform";
    /**
     * Purchase-side entry key; isSameSrcBillType counts bills whose collection under this key is
     * non-empty.
     */
    private static final String PUR_ENTRYENTITY = "entryentity1";
    /**
     * Sales-side entry key, counted by isSameSrcBillType in the same way as the purchase-side
     * entry.
     */
    private static final String SAL_ENTRYENTITY = "materialentry";
    /**
     * 规则计算弹框
     */
    private static final String ACTION_BOTPLIST = "botpList";
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        //是否启用协同集成渠道
        boolean xhConfig=PurJointChannelHelper.defaultChannelHasSpecJointSystemType("self");
        // Runs after every data bind, so the default channel decides the buttons until a row click
        // re-evaluates them for the selected bills.
        setVisibleByJointChanel(xhConfig);
    }
    /**
     * 通过渠道设置菜单可见性
     * @param xhConfig
     */
    private void setVisibleByJointChanel(boolean xhConfig){
        // Exactly one of the two buttons ends up visible: tb_itemap when the channel is not of
        // joint type "self", tb_confirm when it is.
        if(!xhConfig){
            getView().setVisible(Boolean.TRUE,new String[]{ "tb_itemap"});
            getView().setVisible(Boolean.FALSE,new String[]{ "tb_confirm"});
        }else{
            getView().setVisible(Boolean.TRUE,new String[]{ "tb_confirm"});
            getView().setVisible(Boolean.FALSE,new String[]{ "tb_itemap"});
        }
    }
    /**
     * 设置前后道集成菜单按钮不可见
     */
    private void setDisVisibleByJointChanel(){
        // Used when the channel of the current selection can't be resolved, so that neither
        // integration action can be started.
        getView().setVisible(Boolean.FALSE,new String[]{ "tb_itemap"});
        getView().setVisible(Boolean.FALSE,new String[]{ "tb_confirm"});

    }
    @Override
    public void listRowClick(ListRowClickEvent evt){
        super.listRowClick(evt);
        // Each row click re-evaluates the channel for the whole current selection, not only for
        // the clicked row.
        ListSelectedRowCollection listSelectedRowCollection=evt.getListSelectedRowCollection();
        Object[] primaryKeyValues=listSelectedRowCollection.getPrimaryKeyValues();
        try {
            DynamicObject billJointChannelCache=PurInvoiceJointHelper.getInvoiceJointChannelCache(primaryKeyValues);
            boolean hasDefaultJointChannel=PurJointChannelHelper.hasDefaultJointChannel(billJointChannelCache,"self");
            setVisibleByJointChanel(hasDefaultJointChannel);
        }catch (Exception e){
            setDisVisibleByJointChanel();
            getView().showTipNotification(ResManager.loadKDString("集成系统相同，才能同时生成应付，请重新选择。", "PurInvoiceListPlugin_24", "scm-pur-formplugin", new Object[0]));
        }
    }

    @Override
    public void entryHyperLinkClick(EntryHyperLinkClickEvent entryHyperLinkClickEvent) {
        super.entryHyperLinkClick(entryHyperLinkClickEvent);
        String fieldName = entryHyperLinkClickEvent.getFieldName();
        // Only the check bill number column in the entry is handled; other entry hyperlinks get
        // just the base class behaviour.
        if("checkbillno1".equals(fieldName)){
            Object pkVal = entryHyperLinkClickEvent.getEntryPk();
            // The clicked entry's primary key finds its bill, and the alias makes the check bill
            // number readable under the same name as the field.
            QFilter qf = new QFilter("entryentity1.id","=",pkVal);
            DynamicObject checkObj = QueryServiceHelper.queryOne("pur_invoice", "id,billno,entryentity1.checkbillno1 checkbillno1", new QFilter[]{qf});
            String checkBillNo = checkObj.getString(fieldName);
            QFilter qfcheck = new QFilter("billno","=",checkBillNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pur_check", "id,billno", new QFilter[]{qfcheck});
            // The check bill is opened read-only in a new main tab; when no pur_check bill has
            // that number, the click does nothing more.
            if(null!=dynamicObject){
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("pur_check", ShowType.MainNewTabPage, OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
                getView().showForm(showParam);
            }
        }      
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClick) {
        String fieldName = hyperLinkClick.getHyperLinkClickEvent().getFieldName();
        // Header-level counterpart of the entry link: the bill id comes from the list's current
        // row rather than from the event.
        if("checkbillno".equals(fieldName)){
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object pkVal = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            Map<String, Object> idMap = new HashMap<>(1);
            idMap.put("id", pkVal);
            DynamicObject checkObj = ORMUtil.querySingleByPro("pur_invoice", "id,billno,checkbillno", idMap);
            String checkBillNo = checkObj.getString(fieldName);
            Map<String, Object> billnoMap = new HashMap<>(1);
            billnoMap.put("billno", checkBillNo);
            DynamicObject dynamicObject = ORMUtil.querySingleByPro("pur_check", "id,billno", billnoMap);
            if(null!=dynamicObject){
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("pur_check", ShowType.MainNewTabPage, OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
                this.getView().showForm(showParam);
                // The default hyperlink handling is cancelled only when the check bill was found;
                // otherwise the platform's own handling of the click goes ahead.
                hyperLinkClick.setCancel(true);
            }
            
        }
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Appends to the filters kept by the superclass. It restricts the list to the audited
        // status and the origin values "1" and "2", as combined by the chained and/or calls.
        e.getQFilters().add(new QFilter("billstatus","=",BillStatusEnum.AUDIT.getVal()).and("origin","=","1").or("origin","=","2"));
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // Rows whose supplier id is 0 (no supplier) are excluded from the list query before the
        // first refresh.
        QFilter filter = new QFilter("supplier", "!=", 0);
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(filter);
        billList.setQueryFilterParameter(filterParameter);
        billList.refresh();
        // Button visibility is decided here once, when the page data is created, from the EAS
        // configuration.
        initButtonVisable();
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取操作的标识
        String operateKey = formOperate.getOperateKey();
        // 根据操作不同，设置每批次单据数量
        if("cq_confirm".equals(operateKey)){
            // The batch operation processes "cq_confirm" bills five per batch.
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(5));
        }
        if("generateap".equals(operateKey)){
            // "generateap" runs one bill per batch; toInvoice invokes this same operation key, so
            // rule-driven payable generation also goes one bill at a time.
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The success branch follows up "confirm", "logquery" and the reimbursement key. The
        // failure branch only summarises multi-row "confirminvoice" and "unsubmit" results.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        IFormView view = getView();
        if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            // Primary keys of the list rows selected when the operation finished; every branch
            // below works on these ids.
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            if ("confirm".equals(operateKey)) {
                String message = e.getOperationResult().getMessage();
                if (message == null || message.trim().length() == 0) {
                    // A blank result message is suppressed so that no empty dialog appears before
                    // the follow-up steps.
                    e.getOperationResult().setShowMessage(false);
                }
                if (pks.length == 0) {
                    getView().showMessage(ResManager.loadKDString("请选中一条数据，否则无法下推。", "PurInvoiceListPlugin_0", "scm-pur-formplugin", new Object[0]));
                    return;
                }
                // 选中单据状态判断
                String statusMsg = checkStatus(pks);
                if (!statusMsg.isEmpty()) {
                    view.showMessage(statusMsg, statusMsg, MessageTypes.Default);
                    return;
                }
                // 选中单据数据判断
                DynamicObject[] dynamicObjs = getSelectObjs(pks);
                if (dynamicObjs.length == 0 && statusMsg.length() > 0) {
                    view.showMessage(ResManager.loadKDString("没有可以生成应付的单据。", "PurInvoiceListPlugin_1", "scm-pur-formplugin", new Object[0]), statusMsg, MessageTypes.Default);
                    return;
                }
                if ("confirm".equals(operateKey)) {
                    if (dynamicObjs.length != 0 && statusMsg.length() == 0) {
                        // toConfirm loads the selection again itself, so the same eligibility
                        // filter applies when it is reached through the confirmation dialog.
                        toConfirm();
                    }
                    if (dynamicObjs.length != 0 && statusMsg.length() > 0) {
                        // A "Yes" on this dialog comes back through confirmCallBack under the
                        // callback id "confirm".
                        getView().showConfirm(ResManager.loadKDString("存在以下单据不符合规则，请确认是否继续？", "PurInvoiceListPlugin_2", "scm-pur-formplugin", new Object[0]), statusMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm"));
                    }
                }
            // 日志查询
            } else if ("logquery".equals(operateKey)) {
                FormShowParameter param = null;
                IListView listView = (IListView) this.getView();
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                // The logistics view serves one bill at a time; two or more selected bills stop
                // here with a tip.
                if(primaryKeyValues.length>1){
                    getView().showTipNotification(ResManager.loadKDString("只能同时查询一条数据的物流信息，请重试。", "PurInvoiceListPlugin_23", "scm-pur-formplugin", new Object[0]));
                    return;
                }
                String entryId = listView.getBillFormId();
                Map<String, Object> customFilter = new HashMap<>();
                // These parameters are used only by the generic log query page, opened when no
                // child order id is found below.
                customFilter.put("pkidcoll", primaryKeyValues);
                customFilter.put("ENTRY_KEY", entryId);

                boolean hasThirdSupplier = false;
                boolean hasSupSupplier = false;

                // 获取订单
                DynamicObjectCollection invoiceDynCol = QueryServiceHelper.query("pur_invoice",
                        "id,supplier,entryentity1.ecorder,entryentity1.id,entryentity1.entryjdorder.number",
                        new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
                Set<String> dsChildOrderIds = new HashSet<>();
                String source = null;
                // Only the first row's supplier decides the source platform for every selected
                // bill. With no rows there is no supplier, and the general log query page opens.
                Long supplierId = invoiceDynCol.isEmpty() ? null : (Long) invoiceDynCol.get(0).get("supplier");
                source = GenericEcInvoiceService.getSource(supplierId);
                // Example: a row with an ecorder value and no entryjdorder number adds the
                // sub-order id mapped from ecorder for the source platform. A row with an
                // entryjdorder number adds that number. A row with neither marks a collaboration
                // supplier.
                for (DynamicObject invoiceDyn : invoiceDynCol) {
                    String jdChildOrderId = invoiceDyn.getString("entryentity1.entryjdorder.number");
                    String dsChildOrderId = invoiceDyn.getString("entryentity1.ecorder");
                    // The mapped sub-order id may be null, and then it is skipped and adds nothing
                    // to the set.
                    if (StringUtils.isNotEmpty(dsChildOrderId) && null == jdChildOrderId) {
                        String childOrderId = MalNewOrderUtils.getSubOrderId(source, dsChildOrderId);
                        if (null != childOrderId) {
                            dsChildOrderIds.add(childOrderId);
                        }
                    }
                    if (null != jdChildOrderId) {
                        dsChildOrderIds.add(jdChildOrderId);
                    }
                    if (null == dsChildOrderId && null == jdChildOrderId) {
                        hasSupSupplier = true;
                    } else {
                        hasThirdSupplier = true;
                    }
                }
                log.info("@@jdChildOrderIds:" + JSONArray.fromObject(dsChildOrderIds));

                // Mixing third-party mall rows and collaboration-supplier rows in one query is
                // refused. The set still holds ids here, so the rejection happens before any page
                // opens.
                if (hasThirdSupplier && hasSupSupplier ) {
                    getView().showTipNotification(ResManager.loadKDString("您所选择的数据包含第三方商城供应商和协同供应商，请分开查询。", "PurInvoiceListPlugin_6", "scm-pur-formplugin", new Object[0]));
                    return;
                }
                // Any collected child order id opens the logistics form modally, with the ids, the
                // "invoice" logistics type and the source platform. With none, the generic log
                // query page opens in a new tab.
                if (!dsChildOrderIds.isEmpty()) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pbd_logistics");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("ecChildOrderids", dsChildOrderIds);
                    paramMap.put("LOGISTICS_TYPE", "invoice");
                    paramMap.put(PLATFORM, source);
                    showParameter.setCustomParams(paramMap);
                    view.showForm(showParameter);
                } else {
                    param = BillFormUtil.assembleShowDynamicFormParam("pur_invlogquery", customFilter, null,
                            ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                }


            // 生成对公报销单
            } else if (GENERATE_REIMBURSE.equals(operateKey)) {
                if (pks.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选中一条数据，否则无法下推。", "PurInvoiceListPlugin_0", "scm-pur-formplugin", new Object[0]));
                } else {
                    // Eligible bills are those already confirmed whose entries are not marked
                    // isentrypay "1"; other selected bills drop out silently.
                    QFilter cuscomFilter = new QFilter("entryentity1.isentrypay", "!=", "1").and("cfmstatus", "=", ConfirmStatusEnum.CONFIRM.getVal());
                    DynamicObjectCollection purInvoiceCol = querySelectObjs(pks, cuscomFilter);
                    if (!purInvoiceCol.isEmpty()) {
                        // 校验业务类型是否为商品类采购
                        boolean isGoodsBizTypeId = batchCheckIsGoodsBizTypeId(purInvoiceCol);
                        if (!isGoodsBizTypeId) {
                            getView().showTipNotification(ResManager.loadKDString("业务类型为商品类采购才能生成对公报销单。", "PurInvoiceEditPlugin_7", "scm-pur-formplugin", new Object[0]));
                        } else {
                            // Rows come per entry, so an id can appear more than once;
                            // checkGenErMutex reduces the list to distinct ids before locking.
                            List<Long> purInvoiceIds = new ArrayList<>(purInvoiceCol.size());
                            for (DynamicObject purInvoice : purInvoiceCol) {
                                purInvoiceIds.add(purInvoice.getLong("id"));
                            }
                            // Locks every id before generation; if any id is already locked, this
                            // throws and generation doesn't start.
                            checkGenErMutex(purInvoiceIds);
                            IPurInvoiceService purInvoiceService = (IPurInvoiceService) ServiceFactory.getService(IPurInvoiceService.class);
                            try {
                                ConvertOperationResult convertOperationResult = purInvoiceService.generatePublicReimburseBill(purInvoiceIds);
                                // More than one generated bill opens a list page filtered to
                                // exactly those ids. Otherwise the single bill opens for editing.
                                // Both pages carry the callback that releases the locks when they
                                // close.
                                if (convertOperationResult.getTargetBillIds().size() > 1) {

                                    ListShowParameter listShowParameter = BillFormUtil.assembleShowListFormParam("er_publicreimbursebill", null,
                                            new CloseCallBack(this, GENERATE_REIMBURSE));
                                    List<QFilter> qFilters = new ArrayList<>();
                                    Set<Long> idSet = new HashSet<>(32);
                                    // 获取生成的公报单id
                                    for(Object id : convertOperationResult.getTargetBillIds()){
                                        idSet.add((Long)id);
                                    }
                                    qFilters.add(new QFilter("id", "in", idSet));
                                    listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                                    getView().showForm(listShowParameter);

                                } else {
                                    long targetId = 0;
                                    // 获取生成的公报单id
                                    for(Object successId : convertOperationResult.getTargetBillIds()){
                                        targetId = (Long)successId;
                                    }
                                    getView().showForm(BillFormUtil.assembleShowBillFormParam("er_publicreimbursebill", ShowType.MainNewTabPage, OperationStatus.EDIT,
                                            targetId, null, new CloseCallBack(this, GENERATE_REIMBURSE)));
                                }

                            } catch (Exception exception) {
                                // On failure every lock id kept in the page cache is released,
                                // then the error is rethrown as a business exception carrying the
                                // original message.
                                releaseGenErMutex();
                                log.warn("generatePublicReimburseBill:" + ExceptionUtil.getStackTrace(exception));
                                throw new KDBizException(exception, new ErrorCode("generatePublicReimburseBill", exception.getMessage()));
                            }

                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请选择已审核、已签收且未生成下游单据的发票签收单进行操作。", "PurInvoiceListPlugin_20", "scm-pur-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            // The summary applies only to batches of more than one bill; a single bill keeps the
            // platform's default message.
            if ("confirminvoice".equals(operateKey) && pks.length > 1) {
                ValidateResultCollection validateResult = e.getOperationResult().getValidateResult();
                if(validateResult != null){
                    List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                    // 校验不通过时不提示
                    if(validateErrors != null && !validateErrors.isEmpty()){
                        return;
                    }
                }
                // The failure count is the number of lines in the result message. Example: 5
                // selected bills and a 2-line message give "5 total, 3 succeeded, 2 failed".
                int errcount = e.getOperationResult().getMessage().split("\n").length;
                String errmsg = MessageFormat.format(ResManager.loadKDString("共{0}张单据，发票签收成功{1}张，失败{2}张。", "PurInvoiceListPlugin_16", "scm-pur-formplugin", new Object[0]), pks.length
                        , pks.length - errcount, errcount);
                // The default message is suppressed and replaced by the summary, with the full
                // result message as its detail text.
                e.getOperationResult().setShowMessage(false);
                getView().showMessage(errmsg, e.getOperationResult().getMessage(), MessageTypes.Default);
                // 刷新列表数据，获取更新后信息
                getView().updateView();
            }
            if("unsubmit".equals(operateKey) && pks.length > 1) {
                // Same line-count summary for withdrawing sign-in, but validation errors are not
                // checked first.
                int errcount = e.getOperationResult().getMessage().split("\n").length;
                String errmsg = MessageFormat.format(ResManager.loadKDString("共{0}张单据，撤销签收成功{1}张，失败{2}张。", "PurInvoiceListPlugin_17", "scm-pur-formplugin", new Object[0]), pks.length
                        , pks.length - errcount, errcount);
                e.getOperationResult().setShowMessage(false);
                getView().showMessage(errmsg, e.getOperationResult().getMessage(), MessageTypes.Default);
                // 刷新列表数据，获取更新后信息
                getView().updateView();
            }
        }
    }

    /**
     * 校验生成对公发票是否存在互斥关系
     * @param purInvoiceIds 发票签收单id集合
     */
    private void checkGenErMutex(List<Long> purInvoiceIds) {
        // Duplicate ids collapse here, so each bill is requested once.
        Set<Long> purInvoiceIdSet = new HashSet<>(purInvoiceIds);
        // 已申请成功
        Set<String> successMutexs = new HashSet<>(purInvoiceIdSet.size());
        for(Long id: purInvoiceIdSet){
            boolean request = MutexUtil.request(String.valueOf(id), "pur_invoice", GENERATE_REIMBURSE);
            if(!request){
                // On the first refused id, only the locks taken during this call are released. Ids
                // already kept in the page cache from earlier generations stay locked.
                for(String successMutex : successMutexs){
                    MutexUtil.release(successMutex, "pur_invoice", GENERATE_REIMBURSE);
                }
                throw new KDBizException(ResManager.loadKDString("单据正在生成对公报销单，请稍后执行。",
                        "PurInvoiceListPlugin_21", "scm-pur-formplugin", new Object[0]));
            }
            successMutexs.add(String.valueOf(id));
        }
        // The acquired ids are kept in the page cache, beside those of earlier generations still
        // held, because the locks must outlive this request; they are released on the reimburse
        // close callback, on a failed generation and on page release.
        String heldMutexsStr = getPageCache().get("successMutexs");
        if (StringUtils.isNotEmpty(heldMutexsStr)) {
            successMutexs.addAll(JSONArray.fromObject(heldMutexsStr));
        }
        getPageCache().put("successMutexs", JSONArray.fromObject(successMutexs).toString());
    }

    /**
     * 释放互斥标记
     */
    private void releaseGenErMutex(){
        // Every id in the cached JSON array is released under the reimbursement action. An absent
        // or empty cache entry releases nothing.
        String successMutexsStr = getPageCache().get("successMutexs");
        if(StringUtils.isNotEmpty(successMutexsStr)){
            JSONArray ja = JSONArray.fromObject(successMutexsStr);
            for(int i = 0; i < ja.size(); i++){
                MutexUtil.release(ja.getString(i), "pur_invoice", GENERATE_REIMBURSE);
            }
        }
    }

    /**
     * 批量校验业务类型是否为商品类采购
     * @param purInvoiceCol - 发票签收单集合
     * @return 业务类型是否为商品类采购
     */
    private boolean batchCheckIsGoodsBizTypeId(DynamicObjectCollection purInvoiceCol){
        // Each purchase order id is checked only once. Example: rows for orders A, A, B call the
        // check twice, and the first non-goods order returns false at once. An empty collection
        // returns true.
        Set<String> poBillIdSet = new HashSet<>(purInvoiceCol.size());
        for(DynamicObject purInvoice : purInvoiceCol){
            String poBillId = purInvoice.getString("entryentity1.pobillid1");
            if(poBillIdSet.add(poBillId)){
                boolean isGoodsBizTypeId = PurInvoiceUtil.checkIsGoodsBizTypeId(poBillId);
                if(!isGoodsBizTypeId){
                    return false;
                }
            }

        }
        return true;
    }
    private DynamicObjectCollection querySelectObjs(Object[] pks, QFilter cuscomFilter){
        // Entry fields in the selection make the result one row per entry, each carrying its
        // purchase order id. The filter keeps the selected ids and also applies the caller's extra
        // condition.
        return QueryServiceHelper.query("pur_invoice", "id,entryentity1.isentrypay,entryentity1.poentryid1,entryentity1.pobillid1",
                new QFilter[] {new QFilter("id", "in", pks).and(cuscomFilter)});
    }
    
    
    private String checkStatus(Object[] pks) {
        StringBuilder sb = new StringBuilder();
        // Rows are ordered by bill number, and two copies of the data set are grouped in two
        // different ways. try-with-resources closes the source data set.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_invoice",
                "billno,cfmstatus,billstatus,entryentity1.isentrypay isentrypay,entryentity1.pobillid1 pobillid",
                new QFilter[]{new QFilter("id", "in", pks)}, "billno")){
            DataSet statusGroupBy = dataSet.copy();
            DataSet pobillIdGroupBy = dataSet.copy();
            // One row per distinct combination of bill, statuses and isentrypay. A bill whose
            // entries differ in isentrypay therefore yields a row, and possibly a message, for
            // each value.
            DataSet statusDataSet = statusGroupBy.groupBy(new String[] { "billno", "cfmstatus", "billstatus", "isentrypay" }).finish();
            while (statusDataSet.hasNext()){
                Row row = statusDataSet.next();

                String billno = row.getString("billno");
                Object isentrypay = row.get("isentrypay");
                // The checks run in order: downstream already generated, then not confirmed, then
                // not audited. The first failing check gives the only message for that row.
                if ("1".equals(isentrypay)){
                    sb.append(MessageFormat.format(ResManager.loadKDString("单据{0}已生成下游单据。", "PurInvoiceListPlugin_7", "scm-pur-formplugin", new Object[0]), billno))
                            .append('\n');
                    continue;
                }
                if(!ConfirmStatusEnum.CONFIRM.getVal().equals(row.get("cfmstatus"))) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("单据{0}，签收状态不是已签收，不能生成下游单据。", "PurInvoiceListPlugin_8", "scm-pur-formplugin", new Object[0]), billno))
                            .append('\n');
                    continue;
                }
                if(!BillStatusEnum.AUDIT.getVal().equals(row.get("billstatus"))) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("单据{0}，单据状态不是已审核，不能签收。", "PurInvoiceListPlugin_9", "scm-pur-formplugin", new Object[0]), billno))
                            .append('\n');
                }
            }
            statusDataSet.close();

            // Second pass: one row per bill and purchase order pair, used for the business type
            // rule.
            DataSet pobillIdDataSet = pobillIdGroupBy.groupBy(
                    new String[] {"billno", "pobillid"}).finish();

            while (pobillIdDataSet.hasNext()){
                Row row = pobillIdDataSet.next();
                String billno = row.getString("billno");
                boolean checkResult = PurInvoiceUtil.checkIsGoodsBizTypeId(row.getString("pobillid"));
                // A goods-type purchase order stops the whole check with an exception naming the
                // bill, because payables are generated only for non-goods purchases. The grouped
                // set is closed before throwing.
                if(checkResult){
                    pobillIdDataSet.close();
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString("单据{0}，业务类型为非商品类采购才能生成应付。", "PurInvoiceListPlugin_19", "scm-pur-formplugin", new Object[0]), billno));
                }

            }
            pobillIdDataSet.close();
        }
        
        // Lines end with a newline; an empty string means every row passed.
        return sb.toString();
    }

    private void toConfirm() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        IFormView view = getView();
        DynamicObject[] dynamicObjs = getSelectObjs(pks);
        // All selected bills must have the same entry make-up (see isSameSrcBillType) before any
        // rule is looked up.
        if (!isSameSrcBillType(dynamicObjs)) {
            view.showMessage(ResManager.loadKDString("来源单据不一样，无法生成应付。", "PurInvoiceListPlugin_10", "scm-pur-formplugin", new Object[0]));
            return;
        }
        //是否启用了EASSCM直接对应付配置,启用则不生产规则，直接生成应付
        boolean enableWriteOffFlag=QueryServiceHelper.exists("pur_updateparamconfig",new QFilter[]{new QFilter("paramkey", "=", "writeoffkey")
                .and(new QFilter("paramvalue", "=", "Y"))});
        // With the EAS SCM configuration present and the write-off parameter set to "Y",
        // "generateap" runs at once with an empty rule map and no rule lookup.
        if(ApiConfigUtil.hasEASScmConfig() && enableWriteOffFlag){
            toInvoice(pks,new HashMap<>(1024));
            return;
        }
        // The map goes from a target key to a JSON array string of rules. At least one of the five
        // known keys must hold a non-empty value to continue.
        Map<String, String> rulesMap = PurInvoiceUtil.getBotpRule(dynamicObjs,"otherbill");
        if ((rulesMap.size() != 0) && (!StringUtils.isEmpty(rulesMap.get("receipt")) || !StringUtils.isEmpty(rulesMap.get("instock")) || !StringUtils.isEmpty(rulesMap.get("instockreturn")) || !StringUtils.isEmpty(rulesMap.get("appurreced")) || !StringUtils.isEmpty(rulesMap.get("propertyconvert")))) {
            toConfirm(view, pks, rulesMap);
        } else {
            view.showMessage(ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。", "PurInvoiceListPlugin_11", "scm-pur-formplugin", new Object[0]));
        }
    }
    /**
     * 解析转换规则，直接生成应付或弹出规则选择框
     */
    private void toConfirm(IFormView view,Object[] pks,Map<String, String> rulesMap){
        StringBuilder errorMessage=new StringBuilder();
        Map<String, List<Object>> ruleListMap = new HashMap<>();
        // Each rule string is parsed into a JSON array. Failures are logged and their messages
        // collected, and any failure stops the flow after showing all of them together.
        for (Map.Entry<String, String> entry : rulesMap.entrySet()) {
            try {
                ruleListMap.put(entry.getKey(), JSONArray.fromObject(entry.getValue()));
            } catch (Exception ex) {
                log.info(ExceptionUtil.getStackTrace(ex));
                errorMessage.append(ResManager.loadKDString("数据错误。", "PurInvoiceListPlugin_12", "scm-pur-formplugin", new Object[0])).append(ex.getLocalizedMessage());
            }
        }
        if(errorMessage.length() >0){
            view.showMessage(errorMessage.toString());
        }else{
            //查询出此规则的目标实体只有一个 | 只有收货规则或者生成入库单或者采购入库退货规则获取发票签收规则
            if(ruleListMap.size() > 0){
                // A single rule key among receipt, instock, instockreturn and appurreced is run
                // directly. Example: {instock} goes straight to toInvoice, while {receipt,
                // instock} or a lone propertyconvert opens the selection dialog.
                if ((ruleListMap.size() == 1) && ((null != ruleListMap.get("receipt")) || (null != ruleListMap.get("instock")) || (null != ruleListMap.get("instockreturn")) || (null != ruleListMap.get("appurreced")))) {
                    if(null != ruleListMap.get("receipt")){
                        toInvoice(pks,ruleListMap,"receipt");
                    }else if(null != ruleListMap.get("instock")){
                        toInvoice(pks,ruleListMap,"instock");
                    }else if(null != ruleListMap.get("instockreturn")){
                        toInvoice(pks,ruleListMap,"instockreturn");
                    }else if(null != ruleListMap.get("appurreced")){
                        toInvoice(pks,ruleListMap,"appurreced");
                    }
                } else {
                    openBotpListPage(CommonUtil.objs2str(pks), ruleListMap,"otherbill");
                }
            }
        }
    }
    /**
     * 处理生成应付规则
     * @param pks
     * @param ruleListMap
     * @param key
     */
    private void toInvoice(Object[] pks,Map<String, List<Object>> ruleListMap,String key){
        JSONObject json=null;
        Map<String, String> ruleMap=new HashMap<>();
        // Only the first rule of the chosen key is used. A non-empty "error" text is shown and
        // stops; a missing "number" is reported the same way.
        json = JSONObject.fromObject(ruleListMap.get(key).get(0));
        if(!json.getString("error").isEmpty()){
            getView().showMessage(ResManager.loadKDString(json.getString("error"), "PurInvoiceListPlugin_14", "scm-pur-formplugin", new Object[0]));
            return;
        }
        if(null == json.get("number")){
            getView().showMessage(ResManager.loadKDString("返回转换规则不对，没有取到转换规则编码。", "PurInvoiceListPlugin_13", "scm-pur-formplugin", new Object[0]));
            return;
        }
        ruleMap.put(key,json.getString("number"));
        // For return and receipt-application rules, "generateap" is invoked only when the XK SCM
        // configuration exists; otherwise nothing further happens.
        if("instockreturn".equals(key) || "appurreced".equals(key)){
            //判断是生成退货单
            if(ApiConfigUtil.hasXKScmConfig()){
                toInvoice(pks,ruleMap);
            }
        }else{
            toInvoice(pks,ruleMap);
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId=messageBoxClosedEvent.getCallBackId();
        // Only the "confirm" dialog answered with Yes restarts toConfirm; any other answer leaves
        // the selection unprocessed.
        if(("confirm".equals(callBackId)) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes)==0){
            toConfirm();
        }

    }
    
    private boolean isSameSrcBillType(DynamicObject[] invoiceObjs) {
        boolean isSame = false;
        int hasPurEntryCount = 0;
        int hasSaleEntryCount = 0;
        // With no bills both counts are 0, so the first test below (0 == 0) passes and the result
        // is true.
        for (DynamicObject invoice : invoiceObjs) {
            DynamicObjectCollection purEntryCol = invoice.getDynamicObjectCollection(PUR_ENTRYENTITY);
            DynamicObjectCollection saleEntryCol = invoice.getDynamicObjectCollection(SAL_ENTRYENTITY);
            if (purEntryCol != null && !purEntryCol.isEmpty()) {
                hasPurEntryCount++;
            }
            if (saleEntryCol != null && !saleEntryCol.isEmpty()) {
                hasSaleEntryCount++;
            }
        }
        // The selected bills count as having the same source only if every bill has both entry
        // types or every bill has the same one non-empty entry. Example: with 3 bills, a total of
        // 6 or 3 passes; a total of 4 fails. A mix of purchase-only and sales-only bills fails.
        if (hasPurEntryCount + hasSaleEntryCount == 2 * invoiceObjs.length
                || (hasPurEntryCount + hasSaleEntryCount == invoiceObjs.length
                        && (hasPurEntryCount == 0 || hasSaleEntryCount == 0))) {
            isSame = true;
        }
        return isSame;
    }
    
    private void toInvoice(Object[] pks, Map<String, String> ruleMap) {
        OperateOption operateOption = OperateOption.create();
        // The rule map travels to the operation as a JSON string in the "ruleMap" option variable.
        // beforeDoOperation then sets the batch size to one bill.
        String jsonRules = SerializationUtils.toJsonString(ruleMap);
        log.info("生成应付前botp规则为：{}",jsonRules);
        operateOption.setVariableValue("ruleMap", jsonRules);
        this.getView().invokeOperation("generateap", operateOption);
    }
    /**
     * 获取选中的单据
     * @param objs
     * @return
     */
    private DynamicObject[] getSelectObjs(Object[] objs) {
        // Conditions are built as field mapped to (operator mapped to value) for ORMUtil.load.
        // Every condition must hold: id in the list, confirmed, audited, and isentrypay not "1".
        Map<String, Map<String, Object>> param = new HashMap<>(2);
        List<Long> idList = new ArrayList<>(objs.length);
        for(Object obj : objs){
            // Ids are converted through their string form, so a key that isn't numeric throws
            // NumberFormatException here.
            idList.add(Long.valueOf(String.valueOf(obj)));
        }
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", idList);
        param.put("id", idMap);
        Map<String, Object> statusMap = new HashMap<>(1);
        statusMap.put("=", ConfirmStatusEnum.CONFIRM.getVal());
        param.put("cfmstatus", statusMap);
        Map<String, Object> billstatusMap = new HashMap<>(1);
        billstatusMap.put("=", BillStatusEnum.AUDIT.getVal());
        param.put("billstatus", billstatusMap);
        Map<String, Object> isPayMap = new HashMap<>(1);
        isPayMap.put("!=", "1");
        param.put("entryentity1.isentrypay", isPayMap);
        // The selection covers all header fields plus the materialentry, entryentity1 and
        // entryentity entries, so isSameSrcBillType can inspect the entry collections.
        String selectFields = DynamicObjectUtil.getSelectfields("pur_invoice", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_invoice",
                "materialentry", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_invoice",
                "entryentity1", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_invoice",
                	    "entryentity", false);
        return ORMUtil.load("pur_invoice",selectFields, param);
    }

    private void openBotpListPage(String pkStr, Map<String, List<Object>> ruleListMap,String toBillType) {
        //构建抬头返回规则弹框
        Map<String, Object> param = new HashMap<>();
        // Each rule kind goes under its own key, with the same target bill type and comma-joined
        // ids. Keys whose rules are absent are passed as null.
        param.put("rules", ruleListMap.get("instock"));
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);

        param.put("rules1", ruleListMap.get("receipt"));
        param.put("tobilltype1", toBillType);
        param.put("pkstr1", pkStr);

        //采购入库退货规则
        param.put("rule11", ruleListMap.get("instockreturn"));
        param.put("tobilltype11", toBillType);
        param.put("pkstr11", pkStr);

        //采购收票申请规则
        param.put("rulereceive", ruleListMap.get("appurreced"));
        param.put("tobilltypereceive", toBillType);
        param.put("pkstrreceive", pkStr);

        //计量单位转换规则
        param.put("rulepropertyconvert", ruleListMap.get("propertyconvert"));
        param.put("tobilltypepropertyconvert", toBillType);
        param.put("pkstrpropertyconvert", pkStr);

        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("check_botp_list", param, new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        this.getView().showForm(formParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_BOTPLIST:
                // 规则选择弹框的返回值
                Object returnData = closedCallBackEvent.getReturnData();
                // 如果点击的是返回而不是选中那么返回值是null，此时不做任何处理
                if (returnData == null) {
                    return;
                }
                Map<String,Object> result=(Map<String,Object>)returnData;
                Object instockruleNumber = result.get("rule");
                Object orderRuleNumber = result.get("rule1");
                Map<String,String> ruleMap=new HashMap<>();
                if(instockruleNumber != null){
                    ruleMap.put("instock",instockruleNumber.toString());
                }
                if(orderRuleNumber != null){
                    ruleMap.put("receipt",orderRuleNumber.toString());
                }
                // Return, receipt-application and unit-conversion rules are honoured only under
                // the XK SCM configuration; without it they are dropped even if chosen.
                if (ApiConfigUtil.hasXKScmConfig()) {
                    Object ruleNumber11 = result.get("rule11");
                    if(ruleNumber11 != null){
                        ruleMap.put("instockreturn",String.valueOf(ruleNumber11));
                    }
                    Object ruleReceive = result.get("rulereceive");
                    if(ruleReceive != null){
                        ruleMap.put("appurreced",String.valueOf(ruleReceive));
                    }
                    Object rulePropertyConvert = result.get("rulepropertyconvert");
                    if(rulePropertyConvert != null){
                        ruleMap.put("propertyconvert",String.valueOf(rulePropertyConvert));
                    }
                }
                // The bill ids come back from the dialog as a comma-separated "pkstr" value and
                // are split before "generateap" is invoked.
                Object[] pks=CommonUtil.str2objs(String.valueOf(result.get("pkstr")), ",");
                toInvoice(pks,ruleMap);
                break;
            case GENERATE_REIMBURSE:
                // Closing the reimbursement bill or list releases every lock this page holds.
                releaseGenErMutex();
                break;
            default:

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        FormShowParameter param = null;
        IListView listView = (IListView) this.getView();
        Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
        String entryId = listView.getBillFormId();
        Map<String, Object> customFilter = new HashMap<>();
        // Both menu items share these parameters, though only the log input form uses them.
        customFilter.put("pkidcoll", primaryKeyValues);
        customFilter.put("ENTRY_KEY", entryId);
        switch (clickKey) {
        case "tblloginput":
            param = BillFormUtil.assembleShowDynamicFormParam("pur_invloginfo", customFilter, null, ShowType.NonModal);
            this.getView().showForm(param);
            break;
        case "tblviewinvoice":
            // currentObj was loaded and its address checked in beforeItemClick, which cancels the
            // click when either check fails.
            String invAddress = currentObj.getString("invaddress");
            this.getView().openUrl(invAddress);
            break;
        default:
            break;
        }
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String clickKey = evt.getItemKey();
        if(StringUtils.isEmpty(clickKey)){
            return;
        }
       //查看发票
        if (clickKey.equals("tblviewinvoice")) {
            // The selected bill is loaded only for the view-invoice item; no selection cancels the
            // click before itemClick runs.
            currentObj = BillFormUtil.getSelectData(this.getView(), "pur_invoice");
            if (currentObj == null) {
                evt.setCancel(true);
                return;
            }
        }
        switch (clickKey) {
         //查看发票
	        case "tblviewinvoice":
	        String invAddress = currentObj.getString("invaddress");
	        if (invAddress != null && !invAddress.isEmpty() && (invAddress.startsWith("https://") || invAddress.startsWith("http://"))) {
	            break;
	        } else {
	        	 	getView().showTipNotification(ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。", "PurInvoiceListPlugin_15", "scm-pur-formplugin", new Object[0]));;
	            evt.setCancel(true);
	            	break;
	        }
            default:
                break;
        }
    }


    public void initButtonVisable() {
        IFormView view = this.getView();
        // Without the EAS configuration, bar_cq_confirm is shown and tblconfirm hidden; with it
        // the two are swapped, so exactly one is visible.
        if(!ApiConfigUtil.hasEASConfig()) {
            view.setVisible(Boolean.TRUE, new String[]{"bar_cq_confirm"});
            view.setVisible(Boolean.FALSE, new String[]{"tblconfirm"});
        }else {        
            view.setVisible(Boolean.FALSE, new String[]{"bar_cq_confirm"});
            view.setVisible(Boolean.TRUE, new String[]{"tblconfirm"});
        }
    }

    /**
     * 页面关闭，释放生成对公报销单的互斥标记
     * @param e
     */
    public void pageRelease(EventObject e){
        // Releasing the page frees any reimbursement locks still listed in the page cache,
        // covering pages closed without the callback firing.
        releaseGenErMutex();
    }
}
