/*
 * Supplies the rows and totals of the return list with eight material entry quantity and amount
 * fields turned into absolute values. getData reworks each page that the base provider loads.
 * getSummaryResults does the same for the summary totals, matching them by their short field
 * names.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mvc.list.ListDataProvider;

class PurReturnListPluginProvider extends ListDataProvider {
    
    public PurReturnListPluginProvider() {
    }

    @Override
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        // An empty page is returned as it is, before any property lookups.
        if (rows.isEmpty()) {
            return rows;
        }
        IDataEntityProperty qtyproperty,basicqtyproperty, asstqtyproperty,unmatchqtyproperty,unmatchbaseqtyproperty,locamountproperty,
                loctaxproperty,loctaxamountproperty;
        // 退货数量及金额以正数显示
        for (DynamicObject row : rows) {
            // Each field is changed only when the row's entity type has that property, so columns
            // missing from the list's query are skipped.
            qtyproperty = row.getDataEntityType().getProperties().get("materialentry.qty");
            if(Objects.nonNull(qtyproperty)) {
                BigDecimal qty = row.getBigDecimal("materialentry.qty");
                // abs() keeps only the size of the number: a stored qty of -5 shows as 5, and a
                // positive 5 also stays 5.
                row.set("materialentry.qty", qty.abs());
            }
            basicqtyproperty = row.getDataEntityType().getProperties().get("materialentry.basicqty");
            if(Objects.nonNull(basicqtyproperty)) {
                BigDecimal basicqty = row.getBigDecimal("materialentry.basicqty");
                row.set("materialentry.basicqty", basicqty.abs());
            }
            asstqtyproperty = row.getDataEntityType().getProperties().get("materialentry.asstqty");
            if(Objects.nonNull(asstqtyproperty)) {
                BigDecimal asstqty = row.getBigDecimal("materialentry.asstqty");
                row.set("materialentry.asstqty", asstqty.abs());
            }
            unmatchqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchqty");
            if(Objects.nonNull(unmatchqtyproperty)) {
                BigDecimal unmatchqty = row.getBigDecimal("materialentry.unmatchqty");
                row.set("materialentry.unmatchqty", unmatchqty.abs());
            }
            unmatchbaseqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchbaseqty");
            if(Objects.nonNull(unmatchbaseqtyproperty)) {
                BigDecimal unmatchbaseqty = row.getBigDecimal("materialentry.unmatchbaseqty");
                row.set("materialentry.unmatchbaseqty", unmatchbaseqty.abs());
            }
            // Amounts follow the same rule; for example, a locamount of -120.50 shows as 120.50.
            locamountproperty = row.getDataEntityType().getProperties().get("materialentry.locamount");
            if(Objects.nonNull(locamountproperty)) {
                BigDecimal locamount = row.getBigDecimal("materialentry.locamount");
                row.set("materialentry.locamount", locamount.abs());
            }
            loctaxproperty = row.getDataEntityType().getProperties().get("materialentry.loctax");
            if(Objects.nonNull(loctaxproperty)) {
                BigDecimal loctax = row.getBigDecimal("materialentry.loctax");
                row.set("materialentry.loctax", loctax.abs());
            }
            loctaxamountproperty = row.getDataEntityType().getProperties().get("materialentry.loctaxamount");
            if(Objects.nonNull(loctaxamountproperty)) {
                BigDecimal loctaxamount = row.getBigDecimal("materialentry.loctaxamount");
                row.set("materialentry.loctaxamount", loctaxamount.abs());
            }
        }
        return rows;
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        // The base provider computes the totals first, and only then are their signs dropped; a
        // returned qty total of -30 shows as 30.
        List<SummaryResult> summaryResults = super.getSummaryResults();
    
        for(SummaryResult summaryResult : summaryResults) {
            String fieldName = summaryResult.getFieldName();
            // Summary fields are named without the materialentry prefix that getData uses, and the
            // same eight fields are covered.
            if("qty".equals(fieldName) || "basicqty".equals(fieldName) || "asstqty".equals(fieldName) || "unmatchqty".equals(fieldName)
                    || "unmatchbaseqty".equals(fieldName) || "locamount".equals(fieldName) || "loctax".equals(fieldName)
                    || "loctaxamount".equals(fieldName)) {
                NumberPrecision numberPrecision = summaryResult.getNumberPrecision();
                BigDecimal result = numberPrecision.getResult();
                // A null total is left untouched.
                if(result != null) {
                    numberPrecision.setResult(result.abs());
                    summaryResult.setNumberPrecision(numberPrecision);
                }
            }
        }
        return summaryResults;
    }
}
