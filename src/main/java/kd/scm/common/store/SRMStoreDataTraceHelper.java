/*
 * Saves the given objects and then writes one srm_datatrace record per object. Each record carries
 * the entity name, the key, and the current request's trace id and time, so saved data can be
 * matched to the request that stored it.
 */
package kd.scm.common.store;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据保存留痕。
 * 痕迹存于 srm_datatrace：entity（实体编码）、dataid（数据 id 文本）、traceid、tracetime。
 */
public class SRMStoreDataTraceHelper {

    /**
     * 保存数据并逐条记录痕迹。
     */
    public static void saveStoreData(DynamicObject[] objs) {
        // Saving comes first. If it throws, no trace records are written.
        SaveServiceHelper.save(objs);
        DynamicObject[] traces = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            traces[i] = BusinessDataServiceHelper.newDynamicObject("srm_datatrace");
            traces[i].set("entity", objs[i].getDataEntityType().getName());
            // The key is stored as text through String.valueOf, so a null key is stored as "null".
            traces[i].set("dataid", String.valueOf(objs[i].getPkValue()));
            // Every trace in one call gets the same request trace id.
            traces[i].set("traceid", RequestContext.get().getTraceId());
            traces[i].set("tracetime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(traces);
    }
}
