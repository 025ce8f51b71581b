/*
 * Drives a reconciliation entry form: it fills the filter fields from the caller's custom
 * parameters, checks the period when "btn_startcheck" is clicked, and then opens a target form.
 * Check types "1" and "3" open the "pur_handcheck" dynamic form; any other type opens the
 * "pur_ordercheck" list. Before the order-check list opens, its entries are updated using
 * conditions built from the same parameters. getParam turns the model into a parameter map for the
 * target, and extension plugins can add keys to it. beforeItemClick runs before itemClick and can
 * cancel it, so the period check always happens before openHandCheck.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.check.HandCheckImpl;
import kd.scm.common.util.check.Icheck;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.formplugin.ext.PurHandCheckSupportImpl;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

//核对中心
public class PurCheckCenterPlugin  extends AbstractFormPlugin {
    /**
     * These keys are used both to read the caller's custom parameters in afterCreateNewData and to
     * write the outgoing map in getParam, so one key names the same value on both sides.
     */
    private static final String BYCHECKDATE = "bycheckdate";
    private static final String MATERIAL_GROUP = "materialgroup";
    private static final String CHECKTYPE = "checktype";
    private static final String RECHECK = "recheck";
    private static final String WAREHOUSE = "warehouse";
    private static final String SHOWMATCHED = "showmatched";
    /**
     * Created lazily by getCheck on first use; a subclass may assign another Icheck before the
     * first call.
     */
    protected Icheck check;
    /**
     * Not synchronized; the first call stores a HandCheckImpl and later calls return that same
     * instance.
     */
    protected Icheck getCheck(){
        if (null==check){
            check = new HandCheckImpl();
        }
        return check;
    }
    private static Log log = LogFactory.getLog(PurCheckCenterPlugin.class);
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});


        //收货组织
        BasedataEdit rcvOrg = this.getControl("rcvorg");
        rcvOrg.addBeforeF7SelectListener(new BeforeF7SelectListener(){
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Ids from both permission lists are merged into one set, so lists [1,2] and [2,3]
                // give {1,2,3}. An org then appears in the picker if the user may view either
                // entity. The log line prints only the first list.
                HashSet<Long> orgSet = new HashSet<>(1024);
                List<Long> orgList = OrgUtil.getAllInvViewPermissionOrgs("pur_instock");
                List<Long> orgRcvList = OrgUtil.getAllInvViewPermissionOrgs("pur_receipt");
                orgSet.addAll(orgList);
                orgSet.addAll(orgRcvList);
                log.info("###收货组织过滤组织信息："+CommonUtil.objs2str(orgList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // Appends an "in" filter to the list's existing filters rather than replacing
                // them.
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });

        //结算组织
        BasedataEdit settleOrg = this.getControl("settleorg");
        // Uses the same org set and filter rule as the receiving-org picker above.
        settleOrg.addBeforeF7SelectListener(new BeforeF7SelectListener(){
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                HashSet<Long> orgSet = new HashSet<>(1024);
                List<Long> orgList = OrgUtil.getAllInvViewPermissionOrgs("pur_instock");
                List<Long> orgRcvList = OrgUtil.getAllInvViewPermissionOrgs("pur_receipt");
                orgSet.addAll(orgList);
                orgSet.addAll(orgRcvList);
                log.info("###结算组织过滤组织信息："+CommonUtil.objs2str(orgList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        setJointChannelDataVisibleAndEnable();
    }

    /**
     * The joint channel field is enabled and visible only when checkMultiJointSystem returns true
     * for the order, inbound and receipt entities. Otherwise it is both disabled and hidden.
     */
    private void setJointChannelDataVisibleAndEnable() {
        boolean isEnable;
        Collection<String> verifyEntityNumbers = new ArrayList<String>(16);
        verifyEntityNumbers.add("pur_order");
        verifyEntityNumbers.add("pur_instock");
        verifyEntityNumbers.add("pur_receipt");
        isEnable = PurJointChannelHelper.checkMultiJointSystem(verifyEntityNumbers);
        this.getView().setEnable(isEnable, new String[]{"jointchanneldata"});
        this.getView().setVisible(isEnable, new String[]{"jointchanneldata"});
    }

    /**
     * Only "btn_startcheck" is validated here. Setting cancel on the event stops itemClick from
     * opening any form.
     */
    public void beforeItemClick(BeforeItemClickEvent evt){
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch(itemKey){
            case "btn_startcheck":
                //按单据日期对账时无需校验对账期间
                Object checkType = model.getValue(CHECKTYPE);
                // When type "1" is combined with a true by-check-date flag, period validation is
                // skipped. This matches getParam, which sends no startdate or enddate in that
                // case.
                if(null != checkType && "1".equals(checkType.toString())) {//对账类型为采购入库对账
                    Object byCheckDate = model.getValue(BYCHECKDATE);
                    if(null != byCheckDate && Boolean.parseBoolean(byCheckDate.toString())) {//按单据日期对账
                        return;
                    }
                }
                Date datefrom = (Date)model.getValue("datefrom");
                Date dateto = (Date)model.getValue("dateto");
                // Each failed rule shows a localized message and cancels the click. The returns
                // mean only the first missing date is reported.
                if(datefrom == null){
                    view.showMessage(ResManager.loadKDString("“对账期间从”不能为空，请录入。",
                            "PurCheckCenterPlugin_4", "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                } if(dateto == null){
                    view.showMessage(ResManager.loadKDString("“对账期间至”不能为空，请录入。",
                            "PurCheckCenterPlugin_0", "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Because before() is strict, equal start and end dates pass; only an end date
                // earlier than the start is rejected.
                if(datefrom != null && dateto.before(datefrom)){
                    view.showMessage(ResManager.loadKDString("“对账期间从”不能晚于“对账期间至”。",
                            "PurCheckCenterPlugin_1", "scm-pur-formplugin", new Object[0]));
                    evt.setCancel(true);

                }

                break;
            default:
                break;
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt){
        String clickKey = evt.getItemKey();
        // An empty item key is ignored without action.
        if(clickKey.length() == 0){
            return;
        }

        switch (clickKey) {
            case "btn_startcheck" :
                // The target form is requested first. This view is closed afterwards only when
                // getMainView returns a view.
                openHandCheck();
                if(this.getView().getMainView() != null){
                   this.getView().close();
                }

                break;
            case "reset" :
                resetHandCheck();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the org, supplier, material group and warehouse filters and the recheck flag. It also
     * resets the period to one month before server time up to server time. Check type,
     * by-check-date, show-matched and joint channel are left unchanged.
     */
    private void resetHandCheck() {
        IDataModel model = this.getModel();
        model.setValue("settleorg", null);
        model.setValue("rcvorg", null);
        model.setValue("supplier", null);
        model.setValue(MATERIAL_GROUP, null);
        model.setValue(WAREHOUSE, null);
        Date currDate = TimeServiceHelper.now();
        model.setValue("datefrom", DateUtil.addMonth(currDate, -1));
        model.setValue("dateto", currDate);
        model.setValue(RECHECK, false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter formParamter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formParamter.getCustomParams();
        Object paramJoint = customParams.get("jointchanneldata");
        String jointChannelId = null;
        if (paramJoint != null) {
            jointChannelId = paramJoint.toString();
        }

        Object byCheckDate = customParams.get(BYCHECKDATE);
        if(null != byCheckDate){
            model.setValue(BYCHECKDATE, byCheckDate);
        }
        Object  reCheck = customParams.get(RECHECK);
        if (null!=reCheck){
            model.setValue(RECHECK,reCheck);
        }
        Object checkType = customParams.get(CHECKTYPE);
        if(null != checkType){
            model.setValue(CHECKTYPE, checkType);
        }

        Object datefrom = customParams.get("startdate");
        if(null != datefrom){
            model.setValue("datefrom", DateUtil.string2date(datefrom.toString(),null) );
        } else {
            Date currDate = new Date();
            //默认为一个月前
            model.setValue("datefrom", DateUtil.addMonth(currDate, -1));
        }
        Object dateto = customParams.get("enddate");
        if(null != dateto){
            model.setValue("dateto", DateUtil.string2date(dateto.toString(), null));
        }

        String settleOrg = (String)customParams.get("settleorg");
        if(null != settleOrg && settleOrg.trim().length() > 0){
            model.setValue("settleorg", CommonUtil.str2objs(settleOrg, ","));
        }
        String rcvOrg = (String)customParams.get("rcvorg");
        if(null != rcvOrg && rcvOrg.trim().length() > 0){
            model.setValue("rcvorg", CommonUtil.str2objs(rcvOrg, ","));
        }
        String supplier = (String)customParams.get("supplier");
        if(null != supplier && supplier.trim().length() > 0){
            model.setValue("supplier", CommonUtil.str2objs(supplier, ","));
        }
        String materialGroup = (String)customParams.get(MATERIAL_GROUP);
        if(null != materialGroup && materialGroup.trim().length() > 0){
            model.setValue(MATERIAL_GROUP, CommonUtil.str2objs(materialGroup, ","));
        }
        String warehouse = (String)customParams.get(WAREHOUSE);
        if(null != warehouse && warehouse.trim().length() > 0){
            model.setValue(WAREHOUSE, CommonUtil.str2objs(warehouse, ","));
        }
        Object showMatched = customParams.get(SHOWMATCHED);
        if(showMatched != null){
            // The value is parsed as text, so anything other than "true" (case-insensitive) sets
            // false.
            model.setValue(SHOWMATCHED, Boolean.parseBoolean(showMatched.toString()));
        }
        // Uses the caller's joint channel id, else the default channel id. The field is left unset
        // if both are null.
        if(jointChannelId == null) {
            jointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        if(jointChannelId != null) {
            this.getModel().setValue("jointchanneldata", jointChannelId);
        }
    }

    protected void openHandCheck() {
        String formKey = "pur_handcheck";
        FormShowParameter param = null;
        // A null type becomes "", which goes to the order-check branch.
        Object checkType = this.getModel().getValue(CHECKTYPE);//对账类型：1 入库对账，3 不匹配对账，其余为订单对账
        String checkTypeStr = "";
        if(checkType!=null) {
            checkTypeStr = checkType.toString();
        }

        if ("3".equals(checkTypeStr) || "1".equals(checkTypeStr)) {//与采购入库对账 或 不匹配
            formKey = "pur_handcheck" ;
            Map<String, Object> objectMap = getParamByInstock();
            // The joint channel id is read from the data entity's "jointchanneldata.id" and passed
            // as a string.
            objectMap.put("jointchanneldata", this.getModel().getDataEntity().getString("jointchanneldata" + ".id"));
            param = BillFormUtil.assembleShowDynamicFormParam(formKey, objectMap, new CloseCallBack(this,
                    "comfirmaction"), ShowType.MainNewTabPage);
            // Only type "3" gets the receipt/inbound caption; type "1" keeps the form's own
            // caption.
            if ("3".equals(checkType)) {
                param.setCaption(ResManager.loadKDString("收货/入库对账", "PurCheckCenterPlugin_2", "scm-pur-formplugin",new Object[0]));
            }
        }else {
            Map<String, Object> objectMap = getParam();
            formKey = "pur_ordercheck";
            objectMap.put("jointchanneldata", this.getModel().getDataEntity().getString("jointchanneldata" + ".id"));

            //更新采购订单对账明细信息
            Map<String, Map<String,Object>> paramsMap = buildCondition(objectMap);

            OrderCheckUtil.updateOrderCheckentry("pur_ordercheck", paramsMap);

            param = BillFormUtil.assembleShowListFormParam(formKey, objectMap,
                    new CloseCallBack(this, "comfirmaction"));
        }
        getView().showForm(param);
    }



    /**
     * Starts from getParam and overlays the Icheck map built from the data entity. Because putAll
     * runs last, Icheck values replace getParam values on shared keys.
     */
    protected Map<String, Object> getParamByInstock(){
        Map<String, Object> objectMap = getParam();
        if(objectMap != null){
            Map<String, Object> paramByInstock = getCheck().getParamByInstock(this.getModel().getDataEntity());
            if(paramByInstock != null){
                objectMap.putAll(paramByInstock);
            }
        }
        return objectMap;
    }

    /**
     * Multi-select base data is reduced to ids and joined by objs2str. buildCondition later splits
     * "supplier" and "settleorg" on commas and parses each part as a Long. The "showmatched" value
     * is sent as the string "true" or "false".
     */
    protected Map<String, Object> getParam() {
        Map<String, Object > param = new HashMap<>(8);

        IDataModel model = this.getModel();
        DynamicObjectCollection materialGroup = (DynamicObjectCollection)model.getValue(MATERIAL_GROUP);
        DynamicObjectCollection settleOrg = (DynamicObjectCollection)model.getValue("settleorg");
        DynamicObjectCollection rcvOrg = (DynamicObjectCollection)model.getValue("rcvorg");
        DynamicObjectCollection supplier = (DynamicObjectCollection)model.getValue("supplier");
        Object byCheckDate = model.getValue(BYCHECKDATE);

        param.put("supplier", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(supplier)));
        param.put(MATERIAL_GROUP, CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(materialGroup)));
        param.put("settleorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(settleOrg)));
        param.put("rcvorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(rcvOrg)));
        param.put(BYCHECKDATE, byCheckDate);
        Object reCheck = model.getValue(RECHECK);
        param.put(RECHECK,reCheck);
        param.put(SHOWMATCHED, String.valueOf(this.getModel().getDataEntity().getBoolean(SHOWMATCHED)));
        String checkType = (String)model.getValue(CHECKTYPE);
        param.put(CHECKTYPE, checkType);

        //初始化扩展参数
        Map<String, Object> pluginParams = getPluginParams(model);
        if(pluginParams != null && !pluginParams.isEmpty()){
            param.putAll(pluginParams);
        }

        //按单据日期时，不需要传递对账期间
        boolean isFilterDate = true;
        // Type "1" with by-check-date true drops the period. Type "3" adds an "unMatch" flag and
        // still sends the period.
        if ("1".equals(checkType)) {
            if(null != byCheckDate && Boolean.parseBoolean(byCheckDate.toString())) {
                isFilterDate = false;
            }
        } else if ("3".equals(checkType)) {
            param.put("unMatch", Boolean.TRUE);
        }

        if(isFilterDate) {
            //过滤日期
            Date datefrom = (Date)model.getValue("datefrom");
            Date dateto = (Date)model.getValue("dateto");
            // The start date is normalized by getFormatStartDate. The end date goes through
            // formatEndDate and is written as "yyyy-MM-dd HH:mm:ss", the same pattern
            // buildCondition parses.
            param.put("startdate", datefrom != null?DateUtil.getFormatStartDate(datefrom):null);
            dateto = DateUtil.formatEndDate(dateto);
            param.put("enddate", DateUtil.date2str(dateto, "yyyy-MM-dd HH:mm:ss"));
        }
        return param;
    }

    /**
     * 获取扩展参数
     */
    private Map<String, Object> getPluginParams(IDataModel model) {
        Map<String, Object> params = new HashMap<>(16);
        IPurHandCheckSupport defaultSupport = new PurHandCheckSupportImpl();
        PluginProxy<IPurHandCheckSupport> pluginProxy = PluginProxy.create(defaultSupport, IPurHandCheckSupport.class, "SCM_PUR_HANDCHECK_SUPPORT", null);
        List<IPurHandCheckSupport> checkHandPlugin = pluginProxy.getPlugins();
        if (checkHandPlugin == null || checkHandPlugin.isEmpty()){
            return params;
        }

        checkHandPlugin.forEach(handCheck -> {
            //获取扩展的界面参数
            List<String> extendParams = handCheck.getExtendParams();
            // Returning inside the lambda skips only the current plugin; the loop continues with
            // the next one.
            if(extendParams == null || extendParams.isEmpty()){
                return;
            }

            Map<String, Object> filter = new HashMap<>(extendParams.size());

            extendParams.forEach(t -> {
                Object value = model.getValue(t);
                if (value != null) {
                    filter.put(t, model.getValue(t));
                }
            });

            // A plugin whose declared fields are all null in the model is not asked for
            // parameters.
            if (filter.isEmpty()){
                return;
            }

            Map<String, Object> extendParamsMap = handCheck.getParamsMap(filter);

            if (extendParamsMap != null && !extendParamsMap.isEmpty()){
                params.putAll(extendParamsMap);
            }
        });
        return params;
    }

    /**
     * Produces a map from field name to an operator-to-value map for updateOrderCheckentry. With
     * null parameters it uses the last month up to now and excludes check statuses D and C.
     */
    protected Map<String, Map<String, Object>> buildCondition(Map<String, Object> params){
        Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>();
        Map<String, Object> billDateMap = new HashMap<String, Object>(2);

        if(null == params ){
            //默认取一个月前到当前的时间段
            Date now = new  Date();
            billDateMap.put("<=",now);
            billDateMap.put(">=",DateUtil.getPreviousSomeMonthStingDate(now, 1));
            filterMap.put("billdate", billDateMap);
            //排除明细对账状态D、C
            List<String> checkStatusList = new ArrayList<>();
            checkStatusList.add("D");
            checkStatusList.add("C");
            Map<String, Object> checkStatusMap = new HashMap<String, Object>(1);
            checkStatusMap.put("not in", checkStatusList);
            filterMap.put("checkstatus", checkStatusMap);

            return filterMap;
        }

        String pattern = "yyyy-MM-dd HH:mm:ss";
        // Both bounds are added to the same billDateMap. Given only "startdate", the result is
        // "billdate" → {">=": date}; given both, it holds "<=" and ">=".
        Object dateto = params.get("enddate");
        if(null != dateto){

            billDateMap.put("<=",DateUtil.string2date(dateto.toString(), pattern));
            filterMap.put("billdate", billDateMap);
        }

        Object datefrom = params.get("startdate");
        if(null != datefrom){
            billDateMap.put(">=",DateUtil.string2date(datefrom.toString(), pattern));
            filterMap.put("billdate", billDateMap);
        }

        //供应商范围
        String supplierscope = (String)params.get("supplier");
        if(null != supplierscope && ! supplierscope.isEmpty() ){
            Map<String, Object> supplierMap = new HashMap<String, Object>(1);
            // Example: "101, 102,101" becomes {101, 102}, since trim removes spaces and the set
            // drops the duplicate. A non-numeric part throws NumberFormatException.
            supplierMap.put("in", Arrays.stream(supplierscope.split(",")).map(s-> Long.parseLong(s.trim())).collect(Collectors.toSet()) );

            filterMap.put("supplier", supplierMap);
        }

        //结算组织范围
        String settleorgscope = (String)params.get("settleorg");
        if(null != settleorgscope && !settleorgscope.isEmpty() ){
            Map<String, Object> settleOrgScopeMap = new HashMap<String, Object>(1);
            settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s-> Long.parseLong(s.trim())).collect(Collectors.toSet()) );

            filterMap.put("settleorg", settleOrgScopeMap);
        }

        //排除明细对账状态D，非重新对账时再排除C
        List<String> checkStatusList = new ArrayList<>();
        checkStatusList.add("D");
        Object reCheck = params.get(RECHECK);
        // A missing recheck value counts as false, so C is excluded by default. With recheck true,
        // only D is excluded.
        if (null==reCheck || !Boolean.parseBoolean(reCheck.toString())){
            checkStatusList.add("C");
        }
        Map<String, Object> checkStatusMap = new HashMap<String, Object>(1);
        checkStatusMap.put("not in", checkStatusList);
        filterMap.put("checkstatus", checkStatusMap);

        //单据状态为已审核(BillStatusEnum.AUDIT.getVal())， 关闭的状态(BillStatusEnum.CLOSED.getVal())
        Map<String, Object> statusMap = new HashMap<String, Object>(1);
        statusMap.put("in", new String[]{BillStatusEnum.AUDIT.getVal(), BillStatusEnum.CLOSED.getVal()});
        filterMap.put("billstatus", statusMap);
        return filterMap;
    }
}
