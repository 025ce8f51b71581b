/*
 * Builds a report form for picking purchase orders and their follow-on documents, then dispatches
 * them as one batch task. On creation it fills default filters and may start the query at once.
 * Each query clears two JSON page-cache entries, "queryClick" and "orderSelectedSize", and drops
 * the cached page ids of the embedded lists. Opening a tab embeds a list form in that tab's
 * container and records its page id, so later steps can read the rows it shows. The confirm button
 * is allowed only after every follow-on tab has been viewed with the current count of selected
 * orders; the click then sends all collected ids to a background task and opens a progress dialog.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.scdatahandle.util.CacheKeyUtil;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.common.constant.SupplierAssignConstants;

public final class PurDragBillToolPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The two F7 listeners route both lookup fields through beforeF7Select, which narrows what
        // can be picked. Each control is checked for null, so a layout without one of them still
        // loads.
        super.registerListener(e);
        BasedataEdit supplier = getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }

        BasedataEdit org = getView().getControl("purorg");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }

        addItemClickListeners("toolbarap", "confirminitiate");

        // 页签监听
        Tab tab = getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 初始化只显示内部链路
        super.afterCreateNewData(e);
        // When a channel record exists, the combo is reduced to that single item, labelled
        // "name(number)" with the id as its value, and is then selected. When there is none, the
        // combo keeps whatever items it already had.
        DynamicObject channelData = SystemJointChannelHelper.getCosmicJointDataChannel();
        if (channelData != null) {
            ComboEdit executeChannelEdit = this.getView().getControl("executechannel");
            if (executeChannelEdit != null) {
                ArrayList<ComboItem> comboItems = new ArrayList<>(16);
                ComboItem channelItem = new ComboItem(new LocaleString(channelData.getString("name") + "("
                        + channelData.getString("number") + ")"), channelData.getString("id"));
                comboItems.add(channelItem);
                executeChannelEdit.setComboItems(comboItems);
            }
            this.getModel().setValue("executechannel", channelData.getString("id"));
        }

        // The entity has to be set before the filter grid is built, because updateFilterGridValue
        // reads this field to load the field metadata.
        this.getModel().setValue("entity", "pm_purorderbill");

        // 主单过滤
        this.updateFilterGridValue();

        boolean orgFilterAvailable = Boolean.FALSE;
        boolean supplierFilterAvailable = Boolean.FALSE;

        // 设置过滤的采购组织的值
        Collection<Long> availablePurOrgUnits = PurSupplierCollInitiateHelper.assembleAvailablePurOrgUnits();
        if (!availablePurOrgUnits.isEmpty()) {
            this.getModel().setValue("purorg", availablePurOrgUnits.toArray());
            orgFilterAvailable = Boolean.TRUE;
        }

        // 设置业务日期范围的默认值
        Date now = TimeServiceHelper.now();
        // Going back twelve months matches the one-year check in verifyQuery, so the default range
        // passes it. That check also subtracts twelve months from the end date.
        Date lastYearDate = DateUtil.addMonth(now, -12);
        this.getModel().setValue("billdaterange_enddate", DateUtil.formatEndDate(now));
        this.getModel().setValue("billdaterange_startdate", DateUtil.formatStartDate(lastYearDate));

        // 设置供应协同的值
        Object supplierCollIdsString = this.getView().getFormShowParameter().getCustomParam(SupplierAssignConstants.SUPPLIERCOLLIDS);
        // The custom parameter is a JSON array of collaboration record ids. Each id is turned into
        // its supplier id only when the record has issuppliercoll set.
        if (supplierCollIdsString != null && !supplierCollIdsString.toString().isEmpty()) {
            Collection<Long> supplierIds = new HashSet<>();
            @SuppressWarnings("unchecked")
            Collection<Object> supplierCollIds = SerializationUtils.fromJsonString(supplierCollIdsString.toString(), Collection.class);
            // The DataSet is opened in try-with-resources so it is closed even if reading fails.
            // The HashSet merges records that point to the same supplier.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_suppliercollinfo",
                "supplier.id supplier",
                new QFilter[]{
                    new QFilter("id", "in", supplierCollIds).and(new QFilter("issuppliercoll", "=", Boolean.TRUE))},
                "id")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    supplierIds.add(row.getLong("supplier"));
                }
            }
            if (!supplierIds.isEmpty()) {
                this.getModel().setValue("supplier", supplierIds.toArray());
                supplierFilterAvailable = Boolean.TRUE;
            }
        }

        // The query starts without a click only when both suppliers and organisations were filled
        // in; otherwise verifyQuery would reject it for an empty field.
        if (supplierFilterAvailable && orgFilterAvailable) {
            ((ReportView) this.getView()).fireQuery();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 页签切换第一次点击才需要查询
        String tabKey = tabSelectEvent.getTabKey();
        // getNeedClick is true when the tab has not been shown since the last query. For a
        // follow-on tab it is also true when the number of selected orders has changed.
        if (this.getNeedClick(tabKey)) {
            Map<String, Object> linkCustomShowParam;
            // The order tab gets the common parameters plus the filter-grid condition. Follow-on
            // tabs get the common parameters plus the ids of the selected orders.
            if ("pur_pmorderbill".equals(tabKey)) {
                linkCustomShowParam = this.getOrderCustomShowParam();
                this.putClickCache(tabKey);
            } else {
                linkCustomShowParam = this.getCustomShowParam();
                Collection<String> coreBillIds = this.getAvailableSubFormData("pur_pmorderbill");
                if (!coreBillIds.isEmpty()) {
                    linkCustomShowParam.put(SupplierAssignConstants.COREBILLIDS, SerializationUtils.toJsonString(coreBillIds));
                    // The tab is marked as shown only when orders were selected. With none
                    // selected, it stays unmarked and the user is sent back to the order tab.
                    this.putClickCache(tabKey);
                } else {
                    // 未勾选数据，页签回跳到采购订单
                    this.getView().showTipNotification(ResManager.loadKDString("采购订单未勾选数据，请先勾选采购订单再切换页签查看单据数据。",
                        "PurDragBillToolPlugin_7", "scm-pur-formplugin",
                        new Object[0]));
                    Tab tab = getView().getControl("tabap");
                    tab.selectTab("pur_pmorderbill");
                    tab.activeTab("pur_pmorderbill");
                }
            }
            // The form is embedded in both branches, so a follow-on tab still shows a list
            // (without order ids) after the tip.
            this.showForm(tabKey, linkCustomShowParam);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Each check adds its own error and does not return early, so the user sees every failing
        // field in one pass. The result is false if any check failed.
        super.verifyQuery(queryParam);
        boolean checkFlag = Boolean.TRUE;
        DynamicObject dataEntity = this.getModel().getDataEntity();

        Date startDate = dataEntity.getDate("billdaterange_startdate");
        Date endDate = dataEntity.getDate("billdaterange_enddate");

        if (startDate != null && endDate != null) {
            // The limit is the formatted start of the day twelve months before the end date.
            // after() is strict, so a start date exactly on that limit passes. Anything earlier,
            // such as thirteen months back, is rejected.
            Date tryStartDate = DateUtil.formatStartDate(DateUtil.addMonth(endDate, -12));
            if (tryStartDate.after(startDate)) {
                this.getView().showErrorNotification(ResManager.loadKDString("选择的业务日期范围跨度超过一年，请重新选择。", "PurDragBillToolPlugin_0", "scm-pur-formplugin", new Object[0]));
                checkFlag = Boolean.FALSE;
            }
        }

        // 供应商
        DynamicObjectCollection supplierDataColl = dataEntity.getDynamicObjectCollection("supplier");
        if (supplierDataColl == null || supplierDataColl.isEmpty()) {
            checkFlag = Boolean.FALSE;
            this.getView().showErrorNotification(ResManager.loadKDString("供应商未填写，请先选择。", "PurDragBillToolPlugin_1", "scm-pur-formplugin", new Object[0]));
        }

        // 采购组织
        DynamicObjectCollection orgDataColl = dataEntity.getDynamicObjectCollection("purorg");
        if (orgDataColl == null || orgDataColl.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("采购组织未填写，请先选择。", "PurDragBillToolPlugin_2", "scm-pur-formplugin", new Object[0]));
            checkFlag = Boolean.FALSE;
        }
        return checkFlag;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Every accepted query throws away all tab state, so lists built with the old criteria are
        // not reused.
        this.showQueryClick();
    }

    /**
     * 查询
     */
    private void showQueryClick() {
        // 重置查询
        this.resetQueryClick();
        // 清空页签缓存
        this.resetAllSubPageCache();
        // 回到采购订单页签
        Tab tab = getView().getControl("tabap");
        // The caches are cleared before the tab is selected, so the order tab is treated as not
        // yet shown.
        tab.selectTab("pur_pmorderbill");
        tab.activeTab("pur_pmorderbill");
    }

    /**
     * 主动查询或者出现新的本次查询，清空所有查询标记缓存
     */
    private void resetQueryClick() {
        Collection<String> clickCacheSet = new HashSet<>(16);
        // The click set and the count map are stored as empty JSON values rather than removed.
        // Both readers treat an empty set or map the same way as a missing entry.
        this.getPageCache().put("queryClick", SerializationUtils.toJsonString(clickCacheSet));

        Map<String, String> orderSelectCacheMap = new HashMap<>(16);
        this.getPageCache().put("orderSelectedSize", SerializationUtils.toJsonString(orderSelectCacheMap));
    }


    /**
     * 验证当前页是否需要点击
     *
     * @param tabKey TabKey
     * @return 验证结果
     */
    private boolean getNeedClick(String tabKey) {
        boolean verifyClick = Boolean.FALSE;
        String queryClick = this.getPageCache().get("queryClick");
        // A missing cache entry means no query has run in this page, so every tab counts as
        // needing a load.
        if (queryClick == null || queryClick.isEmpty()) {
            verifyClick = Boolean.TRUE;
        } else {
            Collection<String> clickCacheSet = SerializationUtils.fromJsonString(queryClick, Collection.class);
            if (!clickCacheSet.contains(tabKey)) {
                verifyClick = Boolean.TRUE;
            }
        }

        // 对于采购订单以外的页签时，判断采购订单勾选数是否变化
        if (!"pur_pmorderbill".equals(tabKey)) {
            String orderCacheString = this.getPageCache().get("orderSelectedSize");
            Map<String, String> orderSelectCacheMap = null;
            // The count comes from the rows currently ticked in the embedded order list. If that
            // list has not been shown yet, the count is 0.
            Collection<String> orderHaveSelect = this.getAvailableSubFormData("pur_pmorderbill");
            String orderSelectedSize = String.valueOf(orderHaveSelect.size());
            if (orderCacheString != null && !orderCacheString.isEmpty()) {
                orderSelectCacheMap = SerializationUtils.fromJsonString(orderCacheString, Map.class);
            } else {
                orderSelectCacheMap = new HashMap<>(16);
            }
            String tabSelectSize = orderSelectCacheMap.get(tabKey);
            // 采购订单勾选数与该页签上次记录的不同
            if (!orderSelectedSize.equals(tabSelectSize)) {
                orderSelectCacheMap.put(tabKey, orderSelectedSize);
                this.getPageCache().put("orderSelectedSize", SerializationUtils.toJsonString(orderSelectCacheMap));
                verifyClick = Boolean.TRUE;
            }
        }
        return verifyClick;
    }

    /**
     * 存入点击参数
     *
     * @param tabKey TabKey
     */
    private void putClickCache(String tabKey) {
        // The click set is read, changed and written back as JSON, because the page cache holds
        // only strings.
        String queryClick = this.getPageCache().get("queryClick");
        Collection<String> clickCacheSet = null;
        if (queryClick != null && !queryClick.isEmpty()) {
            clickCacheSet = SerializationUtils.fromJsonString(queryClick, Collection.class);
            clickCacheSet.add(tabKey);
        } else {
            clickCacheSet = new HashSet<>(16);
            clickCacheSet.add(tabKey);
        }
        this.getPageCache().put("queryClick", SerializationUtils.toJsonString(clickCacheSet));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty dataEntityProperty = beforeF7SelectEvent.getProperty();
        String propertyName = dataEntityProperty.getName();
        if ("supplier".equals(propertyName)) {
            QFilter qFilter = PurSupplierCollInitiateHelper.assembleAvailableSupplierQFilter();
            // On top of the helper's supplier filter, the lookup also requires issuppcolla to
            // equal "1".
            qFilter = qFilter.and(new QFilter("issuppcolla", "=", "1"));
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
        if ("purorg".equals(propertyName)) {
            // The organisation lookup is limited to the same ids the form used as defaults in
            // afterCreateNewData.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", PurSupplierCollInitiateHelper.assembleAvailablePurOrgUnits()));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("confirminitiate".equals(key)) {
            StringBuilder message = new StringBuilder();
            Collection<String> orderHaveSelect = this.getAvailableSubFormData("pur_pmorderbill");
            // Each value is the stored order count for that tab if it still equals the current
            // count, and "" if not. An empty string means the tab was never opened or was opened
            // before the order selection changed.
            String orderChangeHaveClick = this.getSubOrderSizeCache("pur_pmorderchangebill");
            String acceptDataHaveClick = this.getSubOrderSizeCache("pur_pmacceptbill");
            String receiptDataHaveClick = this.getSubOrderSizeCache("pur_imreceiptbill");
            String inStockDataHaveClick = this.getSubOrderSizeCache("pur_iminbill");

            // 采购订单选中检查
            if (orderHaveSelect.isEmpty()) {
                message.append(ResManager.loadKDString("【采购订单】列表未勾选，请选择需要执行同步的数据。",
                    "PurDragBillToolPlugin_8", "scm-pur-formplugin",
                    new Object[0])).append(System.lineSeparator());
            }
            // 订单变更单
            if (orderChangeHaveClick.isEmpty()) {
                message.append(ResManager.loadKDString("订单变更单未执行检查，请点击【订单变更单】页签检查数据。",
                    "PurDragBillToolPlugin_3", "scm-pur-formplugin",
                    new Object[0])).append(System.lineSeparator());
            }
            // 采购验收单检查
            if (acceptDataHaveClick.isEmpty()) {
                message.append(ResManager.loadKDString("采购验收单未执行检查，请点击【采购验收单】页签检查数据。",
                    "PurDragBillToolPlugin_4", "scm-pur-formplugin",
                    new Object[0])).append(System.lineSeparator());
            }

            // 采购收货单检查
            if (receiptDataHaveClick.isEmpty()) {
                message.append(ResManager.loadKDString("采购收货单未执行检查，请点击【采购收货单】页签检查数据。",
                    "PurDragBillToolPlugin_5", "scm-pur-formplugin",
                    new Object[0])).append(System.lineSeparator());
            }

            // 采购入库单
            if (inStockDataHaveClick.isEmpty()) {
                message.append(ResManager.loadKDString("采购入库单未执行检查，请点击【采购入库单】页签检查数据。",
                    "PurDragBillToolPlugin_6", "scm-pur-formplugin",
                    new Object[0])).append(System.lineSeparator());
            }

            if (message.length() > 0) {
                // Cancelling here keeps the click from going on to itemClick, so no task is
                // dispatched while a check fails.
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("同步数据检查失败", "PurDragBillToolPlugin_9", "scm-pur-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("confirminitiate".equals(key)) {
            this.confirmInitiatePanel();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the close of the progress dialog opened by showProcessTask carries this action id,
        // and it closes the whole tool.
        if ("processTaskAction".equals(actionId)) {
            this.getView().close();
        }
    }

    /**
     * 更新主单过滤控件的值
     */
    private void updateFilterGridValue() {
        // 先加载模型，后加载样式，再加载数据
        FilterGrid filterGrid = this.getControl("commonfilter");
        // The entity value comes from the data entity, so afterCreateNewData must set it before
        // calling this method.
        String entityNumber = this.getModel().getDataEntity().getString("entity");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType, false);
        List<Map<String, Object>> availableFilterColumns = new ArrayList<>(56);

        // Only these properties may appear in the order filter grid. Every other column from the
        // entity metadata is hidden.
        Set<String> availablePro = new HashSet<>(50);
        availablePro.add("billno");
        availablePro.add("billtype");
        availablePro.add("biztype");
        availablePro.add("org");
        availablePro.add("operatorgroup");
        availablePro.add("operator");
        availablePro.add("totalallamount");
        availablePro.add("paidpreallamount");
        availablePro.add("paidallamount");
        availablePro.add("material");
        availablePro.add("qty");
        availablePro.add("receiveqty");
        availablePro.add("recretqty");
        availablePro.add("invqty");
        availablePro.add("invretqty");
        availablePro.add("amountandtax");
        availablePro.add("entryrecorg");
        availablePro.add("entrysettleorg");
        availablePro.add("deliverdate");
        availablePro.add("joinqty");
        availablePro.add("joinpayablepriceqty");
        availablePro.add("payablepriceqty");
        availablePro.add("joinamount");
        availablePro.add("performamount");
        availablePro.add("payableamount");
        availablePro.add("rowclosestatus");
        availablePro.add("rowterminatestatus");

        for (Map<String, Object> objectMap : filterColumns) {
            String fieldName = String.valueOf(objectMap.get("fieldName"));
            String[] fieldNames = fieldName.split("\\.");
            int levelCount = fieldNames.length;
            availablePro.forEach(property -> {
                // A two-part name is kept only when it ends in ".number" or ".name". For example,
                // "org.number" and "material.name" are kept, "org.id" is dropped, and "qty"
                // matches as a single part. Names with three or more parts are never kept. Each
                // column can match at most one property, so it is added at most once.
                if (levelCount == 2 && (fieldName.equals(property + ".number") || fieldName.equals(property + ".name"))) {
                    availableFilterColumns.add(objectMap);
                } else if (levelCount == 1 && fieldName.equals(property)) {
                    availableFilterColumns.add(objectMap);
                }
            });
        }

        // The grid is first reset to an empty condition, so a condition from an earlier entity
        // does not stay attached to the new columns.
        filterGrid.SetValue(new FilterCondition());
        filterGrid.setFieldColumns(availableFilterColumns);
        filterGrid.setEntityNumber(entityType.getName());
        filterGrid.setFilterColumns(availableFilterColumns);
        filterGrid.setFilterFields(new ArrayList<>(availablePro));
        // updateView pushes the changed columns and fields of the grid to the client.
        this.getView().updateView("commonfilter");
    }

    /**
     * 获取采购订单页签有差异的
     *
     * @return customShowParam
     */
    private Map<String, Object> getOrderCustomShowParam() {
        Map<String, Object> customShowParam = this.getCustomShowParam();
        QFilter qFilter = null;
        FilterGrid grid = this.getControl("commonfilter");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        String entityNumber = this.getModel().getDataEntity().getString("entity");
        // The filter is built against the entity's own metadata, so field names in the condition
        // map to that entity's properties. The result goes to the embedded list as a
        // JSON-serialized QFilter.
        if (entityNumber != null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }
        if (qFilter != null) {
            customShowParam.put(SupplierAssignConstants.CUSTOMQFILTER, SerializationUtils.toJsonString(qFilter));
        }
        return customShowParam;
    }

    /**
     * 获取公共参数
     *
     * @return customShowParam
     */
    private Map<String, Object> getCustomShowParam() {

        // Id sets are passed as JSON strings, while the dates and the row limit are passed as
        // objects. Any key whose source is empty is left out entirely.
        Map<String, Object> customShowParam = new HashMap<>(64);

        // 组装供应商
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection supplierDataColl = dataEntity.getDynamicObjectCollection("supplier");
        Collection<Long> supplierIds = new HashSet<>(64);
        if (supplierDataColl != null) {
            for (DynamicObject supplier : supplierDataColl) {
                // Each row of a multi-select basedata collection holds the chosen record's id
                // under "fbasedataid_id". That id is what is collected here, not the row's own id.
                supplierIds.add(supplier.getLong("fbasedataid_id"));
            }
        }
        if (!supplierIds.isEmpty()) {
            customShowParam.put(SupplierAssignConstants.SUPPLIERIDS, SerializationUtils.toJsonString(supplierIds));
        }
        // 组装采购组织
        Collection<Long> purOrgIds = new HashSet<>(64);
        DynamicObjectCollection purOrgDataColl = dataEntity.getDynamicObjectCollection("purorg");
        if (purOrgDataColl != null) {
            for (DynamicObject purorg : purOrgDataColl) {
                purOrgIds.add(purorg.getLong("fbasedataid_id"));
            }
        }
        if (!purOrgIds.isEmpty()) {
            customShowParam.put(SupplierAssignConstants.PURORGIDS, SerializationUtils.toJsonString(purOrgIds));
        }
        // 组装日期
        Date startdate = dataEntity.getDate("billdaterange_startdate");
        Date enddate = dataEntity.getDate("billdaterange_enddate");
        // Dates are passed only when both ends are set. Half a range sends no date bounds at all.
        if (startdate != null && enddate != null) {
            customShowParam.put(SupplierAssignConstants.BILLDATERANGESTART, DateUtil.formatStartDate(startdate));
            customShowParam.put(SupplierAssignConstants.BILLDATERANGEEND, DateUtil.formatEndDate(enddate));
        }

        // 最大返回数据量
        int maxReturnData = PurSupplierCollInitiateHelper.getMaxReturnData();
        // The row limit is always passed, even when no other filter is present.
        customShowParam.put(SupplierAssignConstants.MAXRETURNDATA, maxReturnData);
        return customShowParam;
    }

    /**
     * 组装执行率业务单据
     */
    private void confirmInitiatePanel() {

        // 订单信息
        Map<String, Collection<String>> executeBillMap = new HashMap<>(1024);
        // Orders contribute only their ticked rows. Each follow-on tab contributes every row in
        // its list, as getAvailableSubFormData does.
        Collection<String> orderData = this.getAvailableSubFormData("pur_pmorderbill");
        executeBillMap.put(PurSupplierCollInitiateHelper.ORDERBILLIDS, orderData);

        // 订单变更单
        Collection<String> orderChangeData = this.getAvailableSubFormData("pur_pmorderchangebill");
        executeBillMap.put(PurSupplierCollInitiateHelper.ORDERCHANGEBILLIDS, orderChangeData);

        // 采购验收单
        Collection<String> acceptData = this.getAvailableSubFormData("pur_pmacceptbill");
        executeBillMap.put(PurSupplierCollInitiateHelper.ACCEPTBILLIDS, acceptData);

        // 采购收货单
        Collection<String> receiptData = this.getAvailableSubFormData("pur_imreceiptbill");
        executeBillMap.put(PurSupplierCollInitiateHelper.RECEIPTBILLIDS, receiptData);

        // 采购入库单
        Collection<String> inStockData = this.getAvailableSubFormData("pur_iminbill");
        executeBillMap.put(PurSupplierCollInitiateHelper.INBILLBILLIDS, inStockData);

        // 梳理自定义参数
        Map<String, String> customParamMap = new HashMap<>(16);
        customParamMap.put(PurSupplierCollInitiateHelper.EXECUTECHANNEL, this.getModel().getDataEntity().getString("executechannel"));
        customParamMap.put(PurSupplierCollInitiateHelper.BATCHSIZE, String.valueOf(PurSupplierCollInitiateHelper.getOpBatchCount()));
        // The helper returns a task id, and the progress dialog uses it to follow the background
        // run.
        String taskId = PurSupplierCollInitiateHelper.dispatchExecuteBillTask(executeBillMap, customParamMap);
        this.showProcessTask(taskId);

        // 根据实际的不同的界面进行显示处理
        this.getView().setVisible(Boolean.FALSE, "preview_image",
            "preview_imaged", "matchorder_image", "matchorder_imaged", "fs_previewschdule",
            "fs_matchorderinfo", "fs_modifymatchdata", "fs_matchdeliverbar");
        this.getView().setVisible(Boolean.TRUE, "fs_matchdeliverbar",
            "fs_previewschdule", "preview_imaged", "matchorder_image");
    }

    /**
     * 存取账单pageid
     */
    private void putSubpageIdCache(String entityNumber, String pageId) {
        // Tab keys double as entity numbers and form ids, so one key per tab is used to store and
        // find the page id of its embedded list.
        this.getPageCache().put(CacheKeyUtil.makeCacheKey("pur", entityNumber), pageId);
    }

    private String getSubpageIdCache(String entityNumber) {
        return this.getPageCache().get(CacheKeyUtil.makeCacheKey("pur", entityNumber));
    }

    /**
     * 清空所有的页签pageid缓存
     */
    private void resetAllSubPageCache() {
        List<String> pageCacheList = new ArrayList<>(8);
        // Once these entries are gone, getAvailableSubFormData returns an empty set for the listed
        // tabs until showForm records a new page id.
        pageCacheList.add(CacheKeyUtil.makeCacheKey("pur", "pur_pmorderbill"));
        pageCacheList.add(CacheKeyUtil.makeCacheKey("pur", "pur_pmacceptbill"));
        pageCacheList.add(CacheKeyUtil.makeCacheKey("pur", "pur_imreceiptbill"));
        pageCacheList.add(CacheKeyUtil.makeCacheKey("pur", "pur_iminbill"));
        this.getPageCache().batchRemove(pageCacheList);
    }

    /**
     * 获取子订单的选中数，进行比较，如果相等，则认为从该页签查询过列表后未变化
     */
    private String getSubOrderSizeCache(String tabKey) {
        String orderSelectCache = null;
        String orderCacheString = this.getPageCache().get("orderSelectedSize");
        Collection<String> orderHaveSelect = this.getAvailableSubFormData("pur_pmorderbill");
        String orderSelectedSize = String.valueOf(orderHaveSelect.size());
        if (orderCacheString != null && !orderCacheString.isEmpty()) {
            Map<String, String> orderSelectCacheMap = SerializationUtils.fromJsonString(orderCacheString, Map.class);
            orderSelectCache = orderSelectCacheMap.get(tabKey);
            // For example, a stored "3" with 3 orders now ticked returns "3". With 4 ticked, it
            // returns "", and beforeItemClick then reports the tab as unchecked.
            if (orderSelectedSize.equals(orderSelectCache)) {
                orderSelectCache = orderSelectedSize;
            } else {
                orderSelectCache = "";
            }
        } else {
            orderSelectCache = "";
        }
        return orderSelectCache;
    }

    /**
     * 从实际的页签中获取账单Id
     *
     * @param entityNumber entityNumber
     * @return 选中的id值
     */
    private Collection<String> getAvailableSubFormData(String entityNumber) {
        String subBillPageId = this.getSubpageIdCache(entityNumber);
        Collection<String> availableBillIds = new HashSet<>(1024);
        // With no cached page id, the result is an empty set. Callers read that as "nothing
        // selected" or "tab not loaded".
        if (subBillPageId != null) {
            FormView formView = (FormView) this.getView().getView(subBillPageId);
            BillList billlistap = formView.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            // Only the order list uses the user's ticks. Follow-on lists take every row currently
            // loaded, so their whole result counts as selected.
            if ("pur_pmorderbill".equals(entityNumber)) {
                listSelectedRows.addAll(getSelectRows(billlistap));
            } else {
                listSelectedRows.addAll(billlistap.getCurrentListAllRowCollection());
            }
            // Primary keys are kept as strings in a HashSet, which removes duplicates across rows.
            listSelectedRows.forEach(listSelectedRow -> availableBillIds.add(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        return availableBillIds;
    }

    /**
     * 获取选择行
     */
    private ListSelectedRowCollection getSelectRows(BillList billlistap) {
        return billlistap.getSelectedRows();
    }

    /**
     * 显示form
     *
     * @param subPageFormId    subPageFormId
     * @param customShowParam customShowParam
     */
    private void showForm(String subPageFormId, Map<String, Object> customShowParam) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(subPageFormId);
        // Each entry becomes its own custom parameter on the embedded form, and an empty or null
        // map adds none.
        if (customShowParam != null && !customShowParam.isEmpty()) {
            for (Map.Entry<String, Object> entry : customShowParam.entrySet()) {
                param.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // The container key is the same as the form id, so each tab must have a container whose
        // key matches its form id.
        param.getOpenStyle().setTargetKey(subPageFormId);
        this.getView().showForm(param);
        // The page id is read after showForm and cached. That cached id is what lets the confirm
        // checks later find this list's rows.
        this.putSubpageIdCache(subPageFormId, param.getPageId());
    }

    /**
     * 显示任务进度
     *
     * @param taskId taskId
     */
    private void showProcessTask(String taskId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_taskprogress");
        param.setCustomParam("taskId", taskId);
        // The dialog is modal and in view mode, and it receives the task id. Its close triggers
        // the "processTaskAction" callback handled in closedCallBack.
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getOpenStyle().setTargetKey("taskId");
        param.setStatus(OperationStatus.VIEW);
        param.setCloseCallBack(new CloseCallBack(this, "processTaskAction"));
        this.getView().showForm(param);
    }

}
