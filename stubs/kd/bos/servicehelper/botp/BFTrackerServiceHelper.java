// Stand-in for the form platform: links between source and target bills, read from the stored records of
// botp_billtracker (sentity, sbillid, tentity, tbillid).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return links("s", "t", entity, billIds);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return links("t", "s", entity, billIds);
    }

    private static Map<String, HashSet<Long>> links(String from, String to, String entity, Long[] billIds) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (DynamicObject link : Store.select("botp_billtracker", new QFilter[] {
            new QFilter(from + "entity", "=", entity), new QFilter(from + "billid", "in", billIds)})) {
            bills.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "billid"));
        }
        return bills;
    }
}
