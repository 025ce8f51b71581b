/*
 * Recalculates one entry row's prices, amounts, tax and discount after a single field changes.
 * createCal hands out a PriceCal, and both proChanged overloads feed the same calc routine with a
 * different field-name table. Calc finds the changed field's position, reads quantity, tax rate
 * and discount from the row, and decides whether the tax-inclusive price or the tax-exclusive
 * price drives the result. It then writes the derived fields through put. Put skips fields the row
 * lacks and rounds each value to its scale.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * 价税计算器工厂。
 */
public class CalDynamicFactory {

    /**
     * Returns a new calculator on each call. PriceCal holds only static tables, so instances carry
     * no state.
     */
    public ICalDynamic createCal() {
        return new PriceCal();
    }

    /**
     * 价税计算：改单价、金额时以不含税为准，改含税单价、价税合计时以含税为准，改数量、税率、折扣时按表头 taxtype
     * （含税类型以含税为准）。折扣率按单价百分比，单位折扣额按每单位扣减；税率为百分数。单价保留 6 位、金额 2 位小数；
     * 行上没有的字段不写，未知属性不处理。
     */
    static class PriceCal implements ICalDynamic {

        /**
         * Position matters, and calc relies on it: 0 is the untaxed price, 1 the tax price, 2 the
         * amount, 3 the tax amount, 4 the tax and 5 the discount amount.
         */
        private static final String[] STANDARD = {"price", "taxprice", "amount", "taxamount", "tax", "discountamount"};
        /**
         * Same positions as STANDARD, for the actual-check fields. These names never take the
         * suffix.
         */
        private static final String[] ACTCHECK = {"actcheckprice", "actchecktaxprice", "actcheckamount",
            "actchecktaxamount", "actchecktax", "actcheckdctamount"};

        @Override
        public void proChanged(DynamicObject bill, String entryKey, String changedProp, int row) {
            calc(bill, entryKey, changedProp, row, STANDARD, "");
        }

        @Override
        public void proChanged(DynamicObject bill, String entryKey, String changedProp, String suffix, int row) {
            calc(bill, entryKey, changedProp, row, ACTCHECK, suffix);
        }

        /**
         * The keys list maps the changed property to an index. Indexes 0 to 3 are the price and
         * amount fields. Indexes 4 to 7 are quantity, tax rate, discount type and discount value,
         * and only those four carry the suffix.
         */
        private static void calc(DynamicObject bill, String entryKey, String prop, int row, String[] f, String sfx) {
            List<String> keys = Arrays.asList(f[0], f[1], f[2], f[3], "qty" + sfx, "taxrate" + sfx,
                    "discounttype" + sfx, "dctrate" + sfx);
            int idx = keys.indexOf(prop);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            // An unknown property, a negative row or a row past the end returns without writing
            // anything.
            if (idx < 0 || row < 0 || rows == null || row >= rows.size()) {
                return;
            }
            DynamicObject r = rows.get(row);
            String taxType = bill.getString("taxtype");
            // Tax price and tax amount always drive from tax-inclusive values, and price and
            // amount always from untaxed values. Quantity, tax rate and discount changes follow
            // the header taxtype and are tax-inclusive only for the two in-tax types.
            boolean inTax = idx == 1 || idx == 3 || idx > 3 && (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                    || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType));
            BigDecimal qty = r.getBigDecimal(keys.get(4));
            // The tax rate is a percentage, so 13 becomes the factor 1.13.
            BigDecimal rate = BigDecimal.ONE.add(r.getBigDecimal(keys.get(5)).movePointLeft(2));
            String dctType = r.getString(keys.get(6));
            BigDecimal dct = r.getBigDecimal(keys.get(7));
            boolean disRate = DiscountTypeEnum.DISRATE.getVal().equals(dctType);
            boolean unitDis = DiscountTypeEnum.UNITDIS.getVal().equals(dctType);
            // keep is the share of the price left after a rate discount. A rate of 10 gives 0.9,
            // and other discount types give 1.
            BigDecimal keep = BigDecimal.ONE.subtract(disRate ? dct.movePointLeft(2) : BigDecimal.ZERO);
            BigDecimal unit;
            if (idx == 2 || idx == 3) {
                // 由金额反算单价
                if (qty.signum() == 0 || keep.signum() == 0) {
                    return;
                }
                BigDecimal net = r.getBigDecimal(f[idx]).divide(qty, 10, RoundingMode.HALF_UP);
                // Undoes the per-unit discount. For example, an amount of 27 with quantity 3 gives
                // 9 per unit. A rate of 10 then gives a price of 10, and a unit discount of 1 also
                // gives 10.
                unit = disRate ? net.divide(keep, 10, RoundingMode.HALF_UP) : unitDis ? net.add(dct) : net;
            } else {
                unit = r.getBigDecimal(inTax ? f[1] : f[0]);
            }
            // Derives the counterpart price. For example, price 10 at 1.13 gives a tax price of
            // 11.3, and a tax price of 11.3 gives 10.
            BigDecimal other = inTax ? unit.divide(rate, 10, RoundingMode.HALF_UP) : unit.multiply(rate);
            BigDecimal discount = disRate ? qty.multiply(unit).multiply(dct).movePointLeft(2)
                    : unitDis ? qty.multiply(dct) : BigDecimal.ZERO;
            // For example, quantity 3, price 10 and rate discount 10 give a discount of 3 and a
            // total of 27.00. Total is in the driving basis: tax-inclusive totals are divided by
            // the rate to get the amount, and untaxed totals are multiplied by it.
            BigDecimal total = qty.multiply(unit).subtract(discount).setScale(2, RoundingMode.HALF_UP);
            BigDecimal amount = inTax ? total.divide(rate, 2, RoundingMode.HALF_UP) : total;
            BigDecimal taxAmount = inTax ? total : total.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            put(r, inTax ? f[0] : f[1], other, 6);
            // When an amount changed, the reverse-calculated unit price is also written back to
            // its own field.
            if (idx == 2 || idx == 3) {
                put(r, inTax ? f[1] : f[0], unit, 6);
            }
            // The edited amount or tax amount is left as the user typed it. Tax is still the
            // computed tax amount minus the computed amount.
            if (idx != 2) {
                put(r, f[2], amount, 2);
            }
            if (idx != 3) {
                put(r, f[3], taxAmount, 2);
            }
            put(r, f[4], taxAmount.subtract(amount), 2);
            put(r, f[5], discount, 2);
        }

        private static void put(DynamicObject row, String key, BigDecimal value, int scale) {
            // Fields missing from the row's type are skipped, so rows without, say, a discount
            // amount still get the other fields.
            if (row.getDynamicObjectType().getProperties().containsKey(key)) {
                row.set(key, value.setScale(scale, RoundingMode.HALF_UP));
            }
        }
    }
}
