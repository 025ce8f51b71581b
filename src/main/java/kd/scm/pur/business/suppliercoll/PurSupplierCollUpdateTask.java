/*
 * The background job behind both supplier dispatch methods. With a SUPPLIERS map it applies each
 * supplier's flag through saveSupplierColl; without one it enables every flagged supplier that
 * lacks a record. Progress after each supplier is done*100/size, so 3 suppliers report 33, 66 and
 * 100.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 后台任务：修改供应商协同标识；参数中没有供应商时，初始化已启用协同但没有协同记录的供应商
 */
public class PurSupplierCollUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        Map<?, ?> suppliers = (Map<?, ?>) params.get(PurSupplierCollInitiateHelper.SUPPLIERS);
        if (suppliers == null) {
            Map<Long, Boolean> legacy = new HashMap<>(16);
            PurSupplierCollInitiateHelper.queryLegacySupplierIds().forEach(id -> legacy.put(id, Boolean.TRUE));
            suppliers = legacy;
        }
        int done = 0;
        for (Map.Entry<?, ?> entry : suppliers.entrySet()) {
            PurSupplierCollInitiateHelper.saveSupplierColl(PurSupplierCollInitiateHelper.toLong(entry.getKey()),
                    Boolean.TRUE.equals(entry.getValue()));
            feedbackProgress(++done * 100 / suppliers.size());
        }
    }
}
