/*
 * Turns maps of conditions into QFilter arrays and passes them to the platform query and load
 * services. The single-row query builds one equality filter per map entry. The collection query
 * and the full load both share toFilters, which goes through CommonUtil.getQueryListFilter.
 */
package kd.scm.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 以 Map 形式条件查询单据。
 */
public class ORMUtil {

    /**
     * 按"属性 = 值"查询一行，无则 null。
     */
    public static DynamicObject querySingleByPro(String entity, String fields, Map<String, Object> equalsByProp) {
        // Each entry gives one "=" filter in the map's iteration order, so {"billno": "X", "org":
        // 1} yields two filters.
        QFilter[] filters = equalsByProp.entrySet().stream()
                .map(e -> new QFilter(e.getKey(), "=", e.getValue())).toArray(QFilter[]::new);
        return QueryServiceHelper.queryOne(entity, fields, filters);
    }

    /**
     * 按 字段 → (比较符 → 值) 查询平铺行；空条件查全部。
     */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
            Map<String, Map<String, Object>> filterMap) {
        return QueryServiceHelper.query(entity, fields, toFilters(filterMap));
    }

    /**
     * 按 字段 → (比较符 → 值) 加载完整单据。
     */
    public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> filterMap) {
        return BusinessDataServiceHelper.load(entity, fields, toFilters(filterMap));
    }

    /**
     * One filter per (field, operator) pair, so a field with two operators such as ">=" and "<="
     * gives two filters.
     */
    private static QFilter[] toFilters(Map<String, Map<String, Object>> filterMap) {
        return CommonUtil.getQueryListFilter(filterMap).toArray(new QFilter[0]);
    }
}
