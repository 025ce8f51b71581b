/*
 * Helps delivery schedules find their upstream source and the sales outbound bills made from one
 * schedule row.
 */
package kd.scm.pur.business;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 交货计划（pur_deliveryschedule）助手
 */
public class PurDeliveryScheduleHelper {

    /**
     * 交货计划是否由上游单据关联生成（单据关联记录中有其源单）
     */
    public static boolean verifyIsDraw(long billId) {
        // True when the bill-tracking service reports at least one source bill for this schedule
        // id.
        return !BFTrackerServiceHelper.findSourceBills("pur_deliveryschedule", new Long[]{billId}).isEmpty();
    }

    /**
     * 关联该交货计划分录行的发货单（pur_saloutstock）id：发货单分录 materialentry.srcentryid 记录交货计划分录id
     */
    public static Set<Long> assembleLinkSalOutBillIds(Object scheduleEntryId) {
        // A null entry id gives an empty set without querying.
        Set<Long> ids = new HashSet<>(16);
        if (scheduleEntryId == null) {
            return ids;
        }
        // The id is read through its text form, so it works for any object whose text is a number.
        QFilter filter = new QFilter("materialentry.srcentryid", "=", Long.valueOf(scheduleEntryId.toString()));
        // The query joins on entry rows, so a bill with several matching rows comes back more than
        // once. The set keeps each id once.
        for (DynamicObject row : QueryServiceHelper.query("pur_saloutstock", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
