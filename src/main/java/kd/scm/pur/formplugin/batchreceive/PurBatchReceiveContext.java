/*
 * Shared state passed between the batch-receive steps. The constructor fixes the request inputs.
 * The filter step stores its QFilter, and the data step stores the loaded bills. Both result
 * fields start out null. The filter therefore exists only after the filter step has run, and
 * readers must expect null until each step sets its field.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 批量收货上下文：源单标识、查询字段、页面缓存参数、是否首次进入、订单id（URL编码的JSON数组），
 * 以及处理过程中得到的查询条件和源单
 */
public class PurBatchReceiveContext {

    private final String enttityKey;
    private final String selector;
    private final Map<String, String> cacheParams;
    private final String isFirst;
    private final Object customfilter;
    /**
     * Null until a filter step calls setFilter.
     */
    private QFilter filter;
    /**
     * Stored and returned as the same array reference, with no copy made by either accessor.
     */
    private DynamicObject[] dynamicObjects;

    public PurBatchReceiveContext(String enttityKey, String selector, Map<String, String> cacheParams,
            String isFirst, Object customfilter) {
        this.enttityKey = enttityKey;
        this.selector = selector;
        this.cacheParams = cacheParams;
        this.isFirst = isFirst;
        this.customfilter = customfilter;
    }

    public String getEnttityKey() {
        return enttityKey;
    }

    public String getSelector() {
        return selector;
    }

    public Map<String, String> getCacheParams() {
        return cacheParams;
    }

    public String getIsFirst() {
        return isFirst;
    }

    public Object getCustomfilter() {
        return customfilter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }
}
