/*
 * Lists purchase order rows as flat records and totals how much of each row can still be received.
 * queryOrderDataCoreEntryIds feeds its rows into modifyOrderData.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量收货：采购订单行的可收货数量
 * <p>
 * 采购订单（pur_order）分录 materialentry 使用的字段：poentryid（订单行标识）、acceptance（需验收）、
 * entrystatus、basicqty（基本数量）、sumreceiptbaseqty（累计收货基本数量）；表头 billstatus、businesstype。
 */
public class PurBatchStockHelper {

    /**
     * Entry fields are given short aliases so each flat row can be read as poentryid, basicqty and
     * so on.
     */
    private static final String ORDER_FIELDS = "billstatus,businesstype,materialentry.poentryid poentryid,"
            + "materialentry.acceptance acceptance,materialentry.entrystatus entrystatus,"
            + "materialentry.basicqty basicqty,materialentry.sumreceiptbaseqty sumreceiptbaseqty";

    /**
     * 查询满足条件的采购订单行（每行一条平铺数据）；私有参数中的每一项作为“字段=值”的附加条件
     */
    public static List<DynamicObject> queryOrderDataCoreEntryIds(QFilter orderFilter, Map<String, String> customParams) {
        // Each custom parameter becomes an equality condition joined to the caller's filter with
        // and.
        QFilter filter = orderFilter;
        for (Map.Entry<String, String> entry : customParams.entrySet()) {
            filter = filter.and(new QFilter(entry.getKey(), "=", entry.getValue()));
        }
        return new ArrayList<>(QueryServiceHelper.query("pur_order", ORDER_FIELDS, new QFilter[]{filter}));
    }

    /**
     * 按订单行汇总实际可收货的基本数量：基本数量 - 累计收货基本数量，不小于0
     */
    public static Map<String, BigDecimal> modifyOrderData(List<DynamicObject> orderRows) {
        Map<String, BigDecimal> qtyMap = new HashMap<>(orderRows.size());
        for (DynamicObject row : orderRows) {
            // Nulls count as zero. For example, basicqty 10 with 4 already received leaves 6, and
            // 12 received gives -2, which is raised to 0.
            BigDecimal qty = nvl(row.getBigDecimal("basicqty")).subtract(nvl(row.getBigDecimal("sumreceiptbaseqty")));
            // Rows sharing a poentryid are summed after clamping, so 6 and 3 for the same order
            // row give 9.
            qtyMap.merge(row.getString("poentryid"), qty.max(BigDecimal.ZERO), BigDecimal::add);
        }
        return qtyMap;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
