/*
 * Base form plugin for a logistics lookup page. Subclasses name the bill entities.
 * allotClickDynamicData queries each entity within the page's bill-date range and fills the bill
 * entry. queryLogData and allotLogDynamicData fetch a carrier trace through the dispatch service
 * and fill the trace entry. Each time the bill entry is refilled or cleared, the trace entry is
 * emptied too. Every refresh goes through fillEntry, which replaces all rows rather than merging
 * them.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 物流信息查询插件基类。
 * 查询条件 flog_startdate、flog_enddate（单据日期范围）；单据分录 entryentity：billno、billdate、supplier、
 * logsupplier（物流公司，number 为公司编码）、logbillno（物流单号）；物流轨迹分录 logentryentity：logtime、logcontext。
 * 物流轨迹由物流跟踪服务 LogisticsTraceService.queryTrace 提供（com 公司编码、num 物流单号）。
 */
public abstract class PurGenericLogisticsInfoQueryPlugin extends AbstractFormPlugin {

    /**
     * 查询的单据
     */
    public abstract String[] getEntityKeys();

    /**
     * 按查询条件查询各单据并显示
     */
    protected void allotClickDynamicData() {
        // Results are appended in the order getEntityKeys returns the entities, so rows are
        // grouped by entity and are newest first only within each group.
        List<DynamicObject> bills = new ArrayList<>(16);
        for (String entityKey : getEntityKeys()) {
            bills.addAll(InfoQueryUtil.queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey),
                    assembleFilterValue(entityKey)));
        }
        // When no entity returns a bill, both entries are cleared instead of keeping the rows of
        // an earlier search.
        if (bills.isEmpty()) {
            clearData();
        } else {
            allotDynamicData(bills);
        }
    }

    /**
     * 单据日期在查询的日期范围内（含结束日当天）
     */
    public Map<String, Map<String, Object>> assembleFilterValue(String entityKey) {
        Map<String, Object> dateMap = new HashMap<>(2);
        Date startDate = (Date) getModel().getValue("flog_startdate");
        Date endDate = (Date) getModel().getValue("flog_enddate");
        // Each bound is optional and becomes a condition only when set. With neither bound set,
        // billdate gets no condition at all.
        if (startDate != null) {
            dateMap.put(">=", DateUtil.formatStartDate(startDate));
        }
        if (endDate != null) {
            dateMap.put("<=", DateUtil.formatEndDate(endDate));
        }
        Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
        if (!dateMap.isEmpty()) {
            filterMap.put("billdate", dateMap);
        }
        return filterMap;
    }

    /**
     * 单据填入单据分录，并清空物流轨迹
     */
    public void allotDynamicData(List<DynamicObject> bills) {
        TableValueSetter setter = new TableValueSetter();
        // Row i takes bills[i], so the entry keeps the query order. supplier and logsupplier are
        // filled from the stored id values, not the loaded objects.
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = bills.get(i);
            setter.set("billno", bill.getString("billno"), i);
            setter.set("billdate", bill.getDate("billdate"), i);
            setter.set("supplier", bill.get("supplier_id"), i);
            setter.set("logsupplier", bill.get("logsupplier_id"), i);
            setter.set("logbillno", bill.getString("logbillno"), i);
        }
        // The trace entry is emptied before the new bill rows appear, so no trace of an earlier
        // selection stays beside them.
        fillEntry("logentryentity", new TableValueSetter());
        fillEntry("entryentity", setter);
    }

    /**
     * 清空单据和物流轨迹
     */
    public void clearData() {
        fillEntry("entryentity", new TableValueSetter());
        fillEntry("logentryentity", new TableValueSetter());
    }

    /**
     * 查询物流轨迹（time 时间、context 内容，最新的在前）
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> queryLogData(Map<String, Object> query) {
        Object traces = DispatchServiceHelper.invokeBizService("scm", "pbd", "LogisticsTraceService", "queryTrace", query);
        // A null reply becomes an empty list. Passing that list to allotLogDynamicData then just
        // clears the trace entry.
        return traces == null ? new ArrayList<>(0) : (List<Map<String, Object>>) traces;
    }

    /**
     * 物流轨迹填入物流轨迹分录
     */
    public void allotLogDynamicData(List<Map<String, Object>> traces) {
        TableValueSetter setter = new TableValueSetter();
        for (int i = 0; i < traces.size(); i++) {
            setter.set("logtime", traces.get(i).get("time"), i);
            setter.set("logcontext", traces.get(i).get("context"), i);
        }
        fillEntry("logentryentity", setter);
    }

    /**
     * Deletes every row of the entry, creates all rows from the setter between beginInit and
     * endInit, then redraws that control. An empty setter therefore only clears the entry.
     * getModel must be an AbstractFormDataModel, or the cast fails.
     */
    private void fillEntry(String entryKey, TableValueSetter setter) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData(entryKey);
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, setter);
        model.endInit();
        getView().updateView(entryKey);
    }
}
