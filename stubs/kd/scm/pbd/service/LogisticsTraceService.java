// Stand-in for the logistics-trace remote service LogisticsTraceService (reached through DispatchServiceHelper).
package kd.scm.pbd.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogisticsTraceService {

    /**
     * Trace of waybill "num" (carrier "com" when given), newest first, from pbd_logisticstrace
     * (company, waybillno, tracetime, context): maps with "time" and "context".
     */
    public List<Map<String, Object>> queryTrace(Map<String, Object> query) {
        QFilter filter = new QFilter("waybillno", "=", String.valueOf(query.get("num")));
        if (query.get("com") != null) {
            filter.and("company", "=", String.valueOf(query.get("com")));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> traces = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pbd_logisticstrace", "tracetime,context", filter.toArray(), "tracetime desc")) {
            Map<String, Object> trace = new HashMap<>(4);
            trace.put("time", row.getDate("tracetime") == null ? "" : format.format(row.getDate("tracetime")));
            trace.put("context", row.getString("context"));
            traces.add(trace);
        }
        return traces;
    }
}
