/*
 * Loads bills for the logistics lookup. It turns a field → (operator → value) map into query
 * filters and loads the matching records of one entity with a fixed field list.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 物流信息查询的单据查询
 */
public class InfoQueryUtil {

    /**
     * 按“字段 → (比较符 → 值)”查询单据，按单据日期倒序
     */
    public static List<DynamicObject> queryDynamicData(String entityNumber, String selectFields,
            Map<String, Map<String, Object>> filterMap) {
        QFilter[] filters = CommonUtil.getQueryListFilter(filterMap).toArray(new QFilter[0]);
        // The array from the load is copied into a mutable list, so callers can append the results
        // of several entities to it.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entityNumber, selectFields, filters, "billdate desc")));
    }

    /**
     * 单据（scp_order、scp_saloutstock、scp_receive）的查询字段：单据编号、日期、供应商及物流公司（logsupplier）、物流单号（logbillno）
     */
    public static String assembleSelectFlied(String entityNumber) {
        // entityNumber is not read: every entity passed in gets these six fields, so each must
        // have all of them.
        return "id,billno,billdate,supplier,logsupplier,logbillno";
    }
}
