/*
 * Lists purchase order lines that still have open work, meaning the order itself or a later bill
 * for the same line is unconfirmed or unfinished. Orders matching the helper's mandatory filter
 * plus the report and custom filters are read once. A copy of that data set first builds a map
 * from order line id to a result label. Five later queries for change, delivery schedule,
 * acceptance, check and invoice bills then overwrite the label of any line they match. A second
 * pass over the original data set keeps only lines with a non-empty label and builds an in-memory
 * data set with that label in "checkresult".
 */
package kd.scm.pur.formplugin.suppliercollenable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

/**
 * 供应商协同禁用结果报表
 */
public final class PurInactiveResultReport extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        // The mandatory filter is the base condition, and each report filter and custom filter
        // (such as the supplier filter from PurInactiveResultPlugin) is ANDed onto it.
        QFilter qFilter = PurSupplierCollInitiateHelper.getSupplierInactiveCollMustQFilter();
        List<QFilter> qFilters = reportQueryParam.getFilter().getQFilters();
        if (qFilters != null) {
            qFilters.forEach(qFilter::and);
        }
        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        if (customFilter != null) {
            customFilter.forEach(qFilter::and);
        }

        DataSet queryDataSet = QueryServiceHelper.queryDataSet("", "pur_order",
            "id,billno,org,supplier,billdate,billstatus,cfmstatus,logstatus,materialentry.poentryid poentryid",
            new QFilter[] {qFilter}, "id");

        // The copy is read here to build the map, so the original data set can still be read in
        // the final pass.
        DataSet orderData = queryDataSet.copy();

        Map<String, String> checkData = new HashMap<String, String>(1024);

        while (orderData.hasNext()) {
            Row row = orderData.next();

            String poEntryId = row.getString("poentryid");

            // An unconfirmed order marks its line "pur_order"; other lines start with an empty
            // label, which means no open work so far.
            if (ConfirmStatusEnum.UNCONFIRM.getVal().equals(row.getString("cfmstatus"))) {
                checkData.put(poEntryId, "pur_order");
                continue;
            }

            checkData.put(poEntryId, "");
        }
        orderData.close();

        // Each of the following queries writes its own form id over the current label, so the last
        // query that matches wins: a line from an unconfirmed order that also has an unconfirmed
        // change bill ends as "pur_ordchange", and any matching invoice ends it as "pur_invoice".
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_ordchange",
            "id,materialentry.poentryid poentryid",
            new QFilter[] {new QFilter("materialentry.poentryid", "in", checkData.keySet())
                .and(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()))},
            "id");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poEntryId = row.getString("poentryid");
                checkData.put(poEntryId, "pur_ordchange");
            }

        }

        // A delivery schedule counts only when its line has status COMMON and its basic quantity
        // is lower than its summed outbound base quantity.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_deliveryschedule",
            "id,materialentry.poentryid poentryid",
            new QFilter[] {new QFilter("materialentry.poentryid", "in", checkData.keySet())
                .and(new QFilter("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal()))
                .and(QFilter.of("materialentry.basicqty < materialentry.sumoutstockbaseqty ", new Object[0]))},
            "id");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poEntryId = row.getString("poentryid");
                checkData.put(poEntryId, "pur_deliveryschedule");
            }

        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_accept_apply",
            "id,materialentry.poentryid poentryid",
            new QFilter[] {new QFilter("materialentry.poentryid", "in", checkData.keySet())
                .and(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()))},
            "id");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poEntryId = row.getString("poentryid");
                checkData.put(poEntryId, "pur_accept_apply");
            }

        }

        // A check bill counts only when its invstatus is "A" and it is unconfirmed.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_check",
            "id,materialentry.poentryid poentryid",
            new QFilter[] {new QFilter("materialentry.poentryid", "in", checkData.keySet())
                .and(new QFilter("invstatus", "=", "A")).and(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()))},
            "id");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poEntryId = row.getString("poentryid");
                checkData.put(poEntryId, "pur_check");
            }

        }

        // Invoices keep the order line id in entryentity1.poentryid1, so that field is aliased to
        // poentryid like the other queries.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_invoice",
            "id,entryentity1.poentryid1 poentryid",
            new QFilter[] {new QFilter("entryentity1.poentryid1", "in", checkData.keySet())
                .and(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()))},
            "id");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poEntryId = row.getString("poentryid");
                checkData.put(poEntryId, "pur_invoice");
            }

        }

        // The field order here must match the Object[] built below, since createDataSet maps
        // values by position.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType),
            new Field("billno", DataType.StringType), new Field("billstatus", DataType.StringType),
            new Field("billdate", DataType.DateType), new Field("org", DataType.LongType),
            new Field("supplier", DataType.LongType), new Field("cfmstatus", DataType.StringType),
            new Field("logstatus", DataType.StringType), new Field("poentryid", DataType.StringType),
            new Field("checkresult", DataType.StringType)});

        Collection<Object[]> availableObjects = new ArrayList<Object[]>(1024);

        while (queryDataSet.hasNext()) {
            Row row = queryDataSet.next();
            String poentryid = row.getString("poentryid");
            String checkResult = checkData.get(poentryid);
            // A null label means the line is missing from the map, and an empty one means a
            // confirmed order with no open later bill, so both lines are left out.
            if (checkResult == null || checkResult.isEmpty()) {
                continue;
            }

            Long id = row.getLong("id");
            String billNo = row.getString("billno");
            Long org = row.getLong("org");
            Long supplier = row.getLong("supplier");
            String cfmstatus = row.getString("cfmstatus");
            Date billdate = row.getDate("billdate");
            String billstatus = row.getString("billstatus");
            String logstatus = row.getString("logstatus");

            Object[] objects = {id, billNo, billstatus, billdate, org, supplier, cfmstatus, logstatus, poentryid,
                checkResult};
            availableObjects.add(objects);
        }
        queryDataSet.close();

        // The kept rows become a new in-memory data set, and the query data set closed above is no
        // longer needed.
        return Algo.create("PurInactiveResultReportAlgo").createDataSet(availableObjects, rowMeta);
    }

}
