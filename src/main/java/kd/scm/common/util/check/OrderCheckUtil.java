/*
 * Rebuilds reconciliation detail records for purchase order rows. The caller's conditions are
 * split in two: the checkstatus entry filters existing details, and the rest filter pur_order.
 * Existing details for the selected order rows are loaded twice, once in full and once limited by
 * the status condition. Only rows that have no detail, or whose detail meets the status condition,
 * get written. All new and refreshed details are saved in one call at the end.
 */
package kd.scm.common.util.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 采购订单对账明细。
 * 对账明细（如 pur_ordercheck）每条对应一行采购订单分录：poentryid（订单行 id）、pobillid、billno、billdate、supplier、
 * settleorg、billstatus、material、qty、taxamount、checkstatus（新建为 "A"，之后由对账写入）。
 */
public class OrderCheckUtil {

    /**
     * 按条件（字段 → (比较符 → 值)）刷新采购订单的对账明细：checkstatus 条件作用于已有明细，不满足的明细保持不动，
     * 其余条件作用于采购订单；订单行没有明细时新建。
     */
    public static void updateOrderCheckentry(String entity, Map<String, Map<String, Object>> filterMap) {
        // The map is copied so that removing checkstatus does not change the caller's map.
        Map<String, Map<String, Object>> orderFilter = new HashMap<>(filterMap);
        Map<String, Object> statusFilter = orderFilter.remove("checkstatus");
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "billno,billdate,supplier,settleorg,"
                + "billstatus,materialentry", CommonUtil.getQueryListFilter(orderFilter).toArray(new QFilter[0]));
        Set<Object> rowIds = new HashSet<>();
        for (DynamicObject order : orders) {
            order.getDynamicObjectCollection("materialentry").forEach(row -> rowIds.add(row.getPkValue()));
        }
        Map<Object, DynamicObject> checks = new HashMap<>();
        // Maps every existing detail of the selected rows by order row id. A detail that exists
        // but is missing from open is one the status condition excludes.
        for (DynamicObject check : BusinessDataServiceHelper.load(entity, "poentryid", entryFilter(rowIds, null))) {
            checks.put(check.get("poentryid"), check);
        }
        Set<Object> open = new HashSet<>();
        // Without a checkstatus entry the status filter is null, so every existing detail counts
        // as open and is refreshed.
        for (DynamicObject check : BusinessDataServiceHelper.load(entity, "poentryid", entryFilter(rowIds, statusFilter))) {
            open.add(check.get("poentryid"));
        }
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                DynamicObject check = checks.get(row.getPkValue());
                // For example, with the status condition "= A": a row whose detail is A is
                // refreshed, a row whose detail is B is skipped, and a row with no detail gets a
                // new one.
                if (check != null && !open.contains(row.getPkValue())) {
                    continue;
                }
                if (check == null) {
                    check = BusinessDataServiceHelper.newDynamicObject(entity);
                    check.set("poentryid", row.getPkValue());
                    check.set("checkstatus", "A");
                }
                // Header and row values are copied over on every write, so refreshed details
                // follow the current order data.
                check.set("pobillid", order.getPkValue());
                for (String key : new String[] {"billno", "billdate", "supplier", "settleorg", "billstatus"}) {
                    check.set(key, order.get(key));
                }
                for (String key : new String[] {"material", "qty", "taxamount"}) {
                    check.set(key, row.get(key));
                }
                saves.add(check);
            }
        }
        // Orders or rows that match nothing leave saves empty, and an empty array is passed to
        // save.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the detail filter: the order row ids always apply, and each operator and value pair
     * of the status condition is added as a checkstatus condition.
     */
    private static QFilter[] entryFilter(Set<Object> rowIds, Map<String, Object> statusFilter) {
        QFilter filter = new QFilter("poentryid", "in", rowIds);
        if (statusFilter != null) {
            statusFilter.forEach((op, value) -> filter.and(new QFilter("checkstatus", op, value)));
        }
        return filter.toArray();
    }
}
