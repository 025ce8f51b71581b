/*
 * Loads audited order, sales out-stock and receive records that the user may see into a logistics
 * query form, and fetches tracking data when a row is clicked. allotClickDynamicData builds one
 * filter map per entity from shared conditions (optional ids, audited status), the user's
 * permitted orgs and assembleFilterValue. It queries each entity through InfoQueryUtil, adds
 * scp_saloutstock records found as target bills of the orders, then passes everything to
 * allotDynamicData or clears the view. It runs on new data until the page cache records a query
 * click, and on the bar_querystart toolbar item.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;

/**
 *
 * 买家物流信息查询插件
 *
 */
public final class PurLogisticsInfoQueryPlugin extends PurGenericLogisticsInfoQueryPlugin implements RowClickEventListener {

    /**
     * Logs the tracking request and its result for each row click.
     */
    private static Log log = LogFactory.getLog(PurLogisticsInfoQueryPlugin.class);

    @Override
    public String[] getEntityKeys() {
        // Entities are queried in this order; scp_order must be listed for the target-bill lookup
        // to run, and each key needs a matching entry in scpPueKey for the permission lookup.
        return new String[]{"scp_order", "scp_saloutstock", "scp_receive"};
    }

    @Override
    protected void allotClickDynamicData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Map<String, Object>> commonFilterMap = new HashMap<String, Map<String, Object>>(4);
        Map<String, Object> param = parameter.getCustomParams();
        // When the opener passes pkidcoll, every entity query is limited to those ids; each
        // element is parsed through toString, so "123" and 123 both become 123L, and non-numeric
        // text throws NumberFormatException.
        if (null != param.get("pkidcoll")) {
            List pks = (List) param.get("pkidcoll");
            Set<Long> idSet = new HashSet<Long>(1024);
            for (Object id : pks) {
                idSet.add(Long.parseLong(id.toString()));
            }
            HashMap<String, Object> IdMap = new HashMap<String, Object>();
            IdMap.put("in", idSet);
            commonFilterMap.put("id", IdMap);
        }
        Map<String, Map<String, Object>> filterMap = new HashMap<String, Map<String, Object>>();
        List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
        HashMap<String, Object> statusMap = new HashMap<String, Object>();
        // Only bills in the audited status are listed.
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        commonFilterMap.put("billstatus", statusMap);
        // Maps each supplier-side entity to the purchase bill whose permissions decide the visible
        // orgs, e.g. scp_receive uses pur_receive.
        Map<String, String> scpPueKey = new HashMap<String, String>(3);
        scpPueKey.put("scp_order", "pur_order");
        scpPueKey.put("scp_saloutstock", "pur_saloutstock");
        scpPueKey.put("scp_receive", "pur_receive");
        for (String entityKey : getEntityKeys()) {
            // filterMap is reused, so it is cleared each pass to keep one entity's conditions out
            // of the next; the org entry of commonFilterMap is overwritten each pass.
            filterMap.clear();
            Map<String, Object> orgMap = new HashMap<String, Object>(10);
            // 获取用户在对应采购单据上有权限的组织
            List<Long> orglist = OrgUtil.getUserHasPermissionOrgs(scpPueKey.get(entityKey));
            orgMap.put("in", orglist);
            commonFilterMap.put("org", orgMap);
            // Common conditions go in first, so a condition from assembleFilterValue with the same
            // key replaces the shared one.
            filterMap.putAll(commonFilterMap);
            filterMap.putAll(assembleFilterValue(entityKey));
            List<DynamicObject> queryResult = InfoQueryUtil
                    .queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey), filterMap);
            dynamicObjects.addAll(queryResult);
            // For orders, BFTrackerServiceHelper gives the bills created from them; the
            // scp_outstock ids among those are queried as scp_saloutstock records and appended, so
            // they can appear alongside the directly queried out-stocks.
            if (entityKey.equalsIgnoreCase("scp_order") && queryResult.size() > 0) {
                Map<String, Map<String, Object>> orderOther = new HashMap<String, Map<String, Object>>();
                List<Long> orderIds = queryResult.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                Map<String, HashSet<Long>> tBills = BFTrackerServiceHelper
                        .findTargetBills("scp_order", orderIds.toArray(new Long[0]));
                if (tBills != null && tBills.size() > 0) {
                    Set<Long> outStockids = tBills.get("scp_outstock");
                    Map<String, Object> idMap = new HashMap<String, Object>();
                    idMap.put("in", outStockids);
                    orderOther.put("id", idMap);
                    dynamicObjects.addAll(InfoQueryUtil.queryDynamicData("scp_saloutstock",
                            InfoQueryUtil.assembleSelectFlied("scp_saloutstock"), orderOther));
                }
            }

        }
        // With no record from any entity the user is told to change the conditions and the grid
        // data is cleared.
        if (dynamicObjects.size() > 0) {
            allotDynamicData(dynamicObjects);
        } else {
            this.getView().showMessage(
                    ResManager.loadKDString("没有查询到数据，重新输入查询条件", "PurLogisticsInfoQueryPlugin_0", "scm-pur-formplugin",
                            new Object[0]));
            clearData();
        }
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});
        // The row click listener lets entryRowClick below fetch tracking data for the chosen row.
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isClick = this.getPageCache().get("isclickquery");
        // With no recorded query click, the date range defaults to one month before now through
        // today, both passed through formatStartDate, and a query runs at once.
        if (isClick == null || "0".equals(isClick)) {
            Date nowDate = TimeServiceHelper.now();
            getModel().setValue("flog_startdate", DateUtil.formatStartDate(DateUtil.addMonth(nowDate, -1)));
            getModel().setValue("flog_enddate", DateUtil.formatStartDate(nowDate));
            allotClickDynamicData();
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_querystart":
                // Setting the flag to "1" stops later afterCreateNewData calls on this page from
                // resetting the dates and reloading.
                this.getPageCache().put("isclickquery", "1");
                allotClickDynamicData();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        IDataModel model = grid.getModel();
        String entryKey = grid.getKey();
        if ("entryentity".equals(entryKey)) {
            // Only the first selected row is used, so a click with no selected row would fail on
            // index 0.
            int[] selectedRows = grid.getEntryState().getSelectedRows();
            DynamicObjectCollection col = model.getEntryEntity(entryKey);
            DynamicObject dynamicObject = col.get(selectedRows[0]);
            if (dynamicObject != null) {
                Map<String, Object> queryLogMap = new HashMap<>();
                Map<String, Object> plainObject2Map = DynamicObjectUtil.plainObject2Map(dynamicObject);
                // The plain map serves only to check that the row has both the logistics bill
                // number and supplier fields.
                if (plainObject2Map.containsKey("logbillno") && plainObject2Map.containsKey("logsupplier")) {
                    DynamicObject logsupplier = dynamicObject.getDynamicObject("logsupplier");
                    if (logsupplier != null) {
                        // The request uses com for the supplier number and num for the logistics
                        // bill number; with no supplier the com entry is left out.
                        queryLogMap.put("com", logsupplier.get("number"));
                    }
                    queryLogMap.put("num", dynamicObject.get("logbillno"));
                    log.info(this.getClass().getName() + queryLogMap);
                    List<Map<String, Object>> resultData = queryLogData(queryLogMap);
                    log.info(this.getClass().getName() + resultData);
                    allotLogDynamicData(resultData);
                }
            }
        }
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        // Calls the interface's default entryRowClick, not the override above, so a double click
        // does not start a tracking query.
        RowClickEventListener.super.entryRowClick(evt);
    }
}
