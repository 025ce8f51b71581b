/*
 * Upgrades legacy purchase data by scanning each listed entity, letting a per-record rule edit the
 * record in place and report whether it changed, and saving only the changed records for each
 * entity. Every public method delegates to the shared upgrade loop, which appends the changed
 * count to info and returns true. The scope filter, when given, limits which records are loaded.
 * Entities are processed and saved in array order, which the stock organization upgrade relies on.
 */
package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.DiscountTypeEnum;

/**
 * 采购旧数据升级。scope 为升级范围（为空时升级全部）。
 * <ul>
 * <li>折扣类型：采购单据分录 materialentry 的 discounttype 为空而 dctrate 非零时设为折扣率</li>
 * <li>对账实际价格金额：对账单 pur_check 分录 actcheckprice、actchecktaxprice、actcheckamount、actchecktaxamount
 * 全为零时取 price、taxprice、amount、taxamount</li>
 * <li>采购库存组织：pur_stock 的 org 为空时取同供应商同物料的采购订单组织；scp_inventorylog_record 的 org 为空时取同供应商同物料的 pur_stock 组织</li>
 * <li>发票勾稽：发票 pur_invoice 表头 checkbillno 与分录 entryentity1.checkbillno1 互补</li>
 * <li>发票类型：发票 invoicetype（bd_invoicetype）为空时按旧字段 invtype（发票类型编码）填写</li>
 * </ul>
 */
public class DataUpgradePluginUtils {

    /**
     * Bill types whose material entries get the discount type rule.
     */
    private static final String[] BILLS = {"pur_order", "pur_receipt", "pur_instock", "pur_return", "pur_check", "pur_invoice"};
    /**
     * Paired by index with SRC_FIELDS: position i of one is filled from position i of the other.
     */
    private static final String[] ACT_FIELDS = {"actcheckprice", "actchecktaxprice", "actcheckamount", "actchecktaxamount"};
    private static final String[] SRC_FIELDS = {"price", "taxprice", "amount", "taxamount"};

    public static boolean upgradeDiscounttype(String dbKey, StringBuilder info, QFilter scope) {
        return upgrade(BILLS, scope, info, bill -> {
            boolean changed = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                BigDecimal rate = row.getBigDecimal("dctrate");
                // Only a blank type with a non-zero rate is set to the rate type. A zero or
                // missing rate leaves the row alone.
                if (blank(row.getString("discounttype")) && rate != null && rate.signum() != 0) {
                    row.set("discounttype", DiscountTypeEnum.DISRATE.getVal());
                    changed = true;
                }
            }
            return changed;
        });
    }

    public static boolean upgradeActcheckpriceOrAmount(String dbKey, StringBuilder info, QFilter scope) {
        return upgrade(new String[]{"pur_check"}, scope, info, bill -> {
            boolean changed = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // Copies only when all four actual values are zero or null and at least one source
                // value is not. For example, price 10, tax price 11.3 and amounts 0 give actual
                // price 10 and actual tax price 11.3. Rows that already have any actual value are
                // kept.
                if (allZero(row, ACT_FIELDS) && !allZero(row, SRC_FIELDS)) {
                    for (int i = 0; i < ACT_FIELDS.length; i++) {
                        row.set(ACT_FIELDS[i], row.getBigDecimal(SRC_FIELDS[i]));
                    }
                    changed = true;
                }
            }
            return changed;
        });
    }

    public static boolean upgradePurStockOrg(String dbKey, StringBuilder info) {
        // pur_stock comes first, so its organizations are saved before scp_inventorylog_record
        // rows look them up.
        return upgrade(new String[]{"pur_stock", "scp_inventorylog_record"}, null, info, row -> {
            DynamicObject supplier = row.getDynamicObject("supplier");
            DynamicObject material = row.getDynamicObject("material");
            // Rows that already have an organization, or that lack a supplier or material, are
            // skipped.
            if (row.getDynamicObject("org") != null || supplier == null || material == null) {
                return false;
            }
            boolean stock = "pur_stock".equals(row.getDataEntityType().getName());
            // A stock row matches a purchase order by supplier and any entry material. An
            // inventory log row matches a stock row by supplier and material. A match whose
            // organization is 0 is ignored.
            DynamicObject source = QueryServiceHelper.queryOne(stock ? "pur_order" : "pur_stock", "org",
                    new QFilter[]{new QFilter("supplier", "=", supplier.getPkValue()),
                        new QFilter(stock ? "materialentry.material" : "material", "=", material.getPkValue())});
            if (source == null || source.getLong("org") == 0L) {
                return false;
            }
            row.set("org", source.getLong("org"));
            return true;
        });
    }

    public static boolean updateInvoiceCheckNo(String dbKey, StringBuilder info, QFilter scope) {
        return upgrade(new String[]{"pur_invoice"}, scope, info, bill -> {
            boolean changed = false;
            // headNo is updated inside the loop, so a header filled from one row is then copied to
            // later blank rows. Example: header blank with rows C1, blank, C2 ends with header C1
            // and rows C1, C1, C2.
            String headNo = bill.getString("checkbillno");
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity1")) {
                String rowNo = row.getString("checkbillno1");
                if (blank(rowNo) && !blank(headNo)) {
                    row.set("checkbillno1", headNo);
                    changed = true;
                } else if (blank(headNo) && !blank(rowNo)) {
                    headNo = rowNo;
                    bill.set("checkbillno", headNo);
                    changed = true;
                }
            }
            return changed;
        });
    }

    public static boolean updateInvoiceInvoiceType(String dbKey, StringBuilder info) {
        return upgrade(new String[]{"pur_invoice"}, null, info, bill -> {
            String number = bill.getString("invtype");
            // Skipped when invoicetype is already set or the legacy code is blank. The code is
            // trimmed before lookup.
            if (bill.getDynamicObject("invoicetype") != null || blank(number)) {
                return false;
            }
            DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache("bd_invoicetype",
                    new QFilter("number", "=", number.trim()).toArray());
            if (type != null) {
                bill.set("invoicetype", type.getPkValue());
            }
            // A code with no matching type reports no change, so the bill is not saved.
            return type != null;
        });
    }

    /**
     * 逐条升级并保存有变化的数据
     */
    private static boolean upgrade(String[] entities, QFilter scope, StringBuilder info, Predicate<DynamicObject> upgrader) {
        // A null scope passes no filter, loading every record of the entity. Each entity's changed
        // records are saved in one call before the next entity is loaded, and the count covers all
        // entities.
        int count = 0;
        for (String entity : entities) {
            List<DynamicObject> changed = new ArrayList<>(16);
            for (DynamicObject data : BusinessDataServiceHelper.load(entity, "id", scope == null ? null : scope.toArray())) {
                if (upgrader.test(data)) {
                    changed.add(data);
                }
            }
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            count += changed.size();
        }
        info.append(ResManager.loadKDString("已升级{0}条数据。", "DataUpgradePluginUtils_0", "scm-pur-common", count));
        return true;
    }

    /**
     * Null counts as zero, so a row whose fields are all null or zero returns true.
     */
    private static boolean allZero(DynamicObject row, String[] fields) {
        for (String field : fields) {
            BigDecimal value = row.getBigDecimal(field);
            if (value != null && value.signum() != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
