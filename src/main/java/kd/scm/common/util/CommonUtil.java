/*
 * Holds helpers for joining and splitting text and for building filters from nested maps. It also
 * converts quantities between a material's units through its base unit. Conversion rates come from
 * toBase, which treats the material's base unit as 1/1 and reads other units from
 * bd_multimeasureunit.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具。
 * 计量单位换算取自物料多计量单位 bd_multimeasureunit：material、measureunit（单位）、numerator、denominator
 * （1 个 measureunit = numerator / denominator 个物料基本单位 baseunit）。
 */
public class CommonUtil {

    /**
     * 以逗号连接，空数组为 ""。
     */
    public static String objs2str(Object[] objs) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objs == null ? new Object[0] : objs) {
            // A comma goes in only once the builder holds text, so {"a", "b"} gives "a,b", and a
            // null element appears as "null".
            sb.append(sb.length() == 0 ? "" : ",").append(obj);
        }
        return sb.toString();
    }

    /**
     * 按分隔符拆成字符串数组（去空白、去空项）。
     */
    public static Object[] str2objs(String text, String separator) {
        List<Object> list = new ArrayList<>();
        // Pattern.quote makes the separator literal, so "." or "|" split as plain characters.
        // Items blank after trimming are dropped.
        for (String part : text.split(Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list.toArray();
    }

    /**
     * 字段 → (比较符 → 值) 转为过滤条件。
     */
    public static List<QFilter> getQueryListFilter(Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>();
        // Walks field, then operator, so {"qty": {">=": 1, "<=": 9}} gives two filters on qty.
        filterMap.forEach((field, ops) -> ops.forEach((op, value) -> filters.add(new QFilter(field, op, value))));
        return filters;
    }

    /**
     * 按物料的单位换算把数量从源单位换成目标单位；同单位原样返回，无换算关系为 null。
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        // A null quantity is returned before the units are touched. The same unit key on both
        // sides skips any lookup.
        if (qty == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        BigDecimal[] src = toBase(material, srcUnit.getPkValue());
        BigDecimal[] des = toBase(material, desUnit.getPkValue());
        // Zero rates are rejected before dividing, so a zero denominator on the source side or a
        // zero numerator on the target side gives null instead of an ArithmeticException.
        if (src == null || des == null || src[1].signum() == 0 || des[0].signum() == 0) {
            return null;
        }
        // qty × 源单位换算率 ÷ 目标单位换算率
        BigDecimal result = qty.multiply(src[0]).multiply(des[1]).divide(src[1].multiply(des[0]), 10,
                RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can turn 24.0000000000 into 2.4E+1 with a negative scale. setScale(0)
        // brings it back to 24. For example, 2 boxes at 12/1 converted to a base unit of 1/1 is
        // 2×12×1 ÷ (1×1) = 24.
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /**
     * 单位到物料基本单位的换算率 {分子, 分母}：基本单位为 {1, 1}，其余取 bd_multimeasureunit，无则 null。
     */
    private static BigDecimal[] toBase(DynamicObject material, Object unitId) {
        // The base unit is matched by its key, so it needs no bd_multimeasureunit row.
        if (unitId.equals(material.get("baseunit_id"))) {
            return new BigDecimal[] {BigDecimal.ONE, BigDecimal.ONE};
        }
        DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                new QFilter("material", "=", material.getPkValue()).and("measureunit", "=", unitId).toArray());
        return conv == null ? null : new BigDecimal[] {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
    }
}
