/*
 * A background job that records which documents are to be synchronized. It flattens the bills
 * param into (category, id) pairs in map order, then saves them as pur_suppliercollsync records in
 * batches. Each record carries the shared channel, its 1-based batch number and one timestamp
 * taken before the loop, and progress is reported after every batch.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 后台任务：启用采购协同单据同步，按执行渠道分批写入单据同步记录（pur_suppliercollsync）
 */
public class PurSupplierCollSyncBillTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        List<String[]> bills = new ArrayList<>(64);
        ((Map<?, ?>) params.get(PurSupplierCollInitiateHelper.BILLS)).forEach((type, ids) ->
                ((Collection<?>) ids).forEach(id -> bills.add(new String[]{(String) type, String.valueOf(id)})));
        Object channel = params.get(PurSupplierCollInitiateHelper.EXECUTECHANNEL);
        // The batch size is clamped to at least 1 so the loop always advances, and a missing or
        // non-numeric value makes parseInt throw. Example: 250 ids with size 100 give batches 1, 2
        // and 3 of 100, 100 and 50 records, with progress 40, 80 and 100. No ids means no save and
        // no progress.
        int batchSize = Math.max(1, Integer.parseInt(String.valueOf(params.get(PurSupplierCollInitiateHelper.BATCHSIZE))));
        Date now = TimeServiceHelper.now();
        for (int start = 0; start < bills.size(); start += batchSize) {
            int end = Math.min(start + batchSize, bills.size());
            List<DynamicObject> records = new ArrayList<>(end - start);
            for (String[] bill : bills.subList(start, end)) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pur_suppliercollsync");
                record.set("billtype", bill[0]);
                record.set("billid", bill[1]);
                record.set("channel", channel);
                record.set("batchno", start / batchSize + 1);
                record.set("synctime", now);
                records.add(record);
            }
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            feedbackProgress(end * 100 / bills.size());
        }
    }
}
