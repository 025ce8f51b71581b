/*
 * List data provider for the stock tracker. After the standard page loads, each row's updatetime
 * is raised to the newest matching inventory-log time. The summary drops the orderqty and
 * inventoryqty totals.
 */
package kd.scm.pur.formplugin.list;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购订单跟踪器（pur_stock）列表数据：更新时间取供应商最近一次库存变更（scp_inventorylog_record）的时间；
 * 数量是各物料的基本单位数量，不做合计
 */
public class PuStockListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // The step is skipped when the page is empty or its rows have no updatetime property. Only
        // the first row's type is checked.
        if (rows.isEmpty() || !rows.get(0).getDataEntityType().getProperties().containsKey("updatetime")) {
            return rows;
        }
        for (DynamicObject row : rows) {
            // Runs one query per row, matched on supplier, material and org ids. Descending order
            // with a limit of 1 returns only the latest log.
            QFilter filter = new QFilter("supplier.id", "=", id(row.get("supplier")))
                    .and("material.id", "=", id(row.get("material"))).and("org.id", "=", id(row.get("org")));
            DynamicObjectCollection logs = QueryServiceHelper.query("scp_inventorylog_record", "updatetime",
                    filter.toArray(), "updatetime desc", 1);
            Date logTime = logs.isEmpty() ? null : logs.get(0).getDate("updatetime");
            Date rowTime = row.getDate("updatetime");
            // The time only moves forward. With a row at 10:00 and a log at 09:00, the row keeps
            // 10:00. A null row time takes the log time.
            if (logTime != null && (rowTime == null || logTime.after(rowTime))) {
                row.set("updatetime", logTime);
            }
        }
        return rows;
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        return super.getSummaryResults().stream()
                .filter(result -> !"orderqty".equals(result.getFieldName()) && !"inventoryqty".equals(result.getFieldName()))
                .collect(Collectors.toList());
    }

    /**
     * Accepts either a loaded object or a raw id and returns the id value.
     */
    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
