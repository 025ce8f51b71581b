/*
 * Helpers for invoice receipt documents. They read the business type from the invoice or, failing
 * that, from a linked purchase order, test whether an order's business type is a goods purchase,
 * and collect the conversion rules from the invoice's reconciliation source types to a target
 * type, serialized per rule category.
 */
package kd.scm.pur.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 发票签收单（pur_invoice）工具
 */
public class PurInvoiceUtil {

    /** 对账单来源单据类型 → 转换规则类别 */
    private static final Map<String, String> RULE_KINDS = Map.of("pur_receipt", "receipt", "pur_instock", "instock",
            "pur_return", "instockreturn");

    /**
     * 采购订单的业务类型是否为商品类采购
     */
    public static boolean checkIsGoodsBizTypeId(String poBillId) {
        // Blank ids return false without a query, and an id with no matching order also returns
        // false. A non-numeric id makes Long.valueOf throw.
        if (poBillId == null || poBillId.trim().isEmpty()) {
            return false;
        }
        DynamicObject order = QueryServiceHelper.queryOne("pur_order", "businesstype",
                new QFilter("id", "=", Long.valueOf(poBillId.trim())).toArray());
        return order != null && MalNewOrderUtils.checkIsGoodsBizTypeId(order.getLong("businesstype"));
    }

    /**
     * 发票的业务类型id：表头 businesstype，未填时取第一行采购订单（entryentity1.pobillid1）的业务类型；都没有为0
     */
    public static Long getBizTypeId(DynamicObject invoice) {
        // The header wins. Only when it is empty does the first row with a usable order id decide,
        // so later rows are never read. Blank and "0" ids are skipped, and if the chosen order no
        // longer exists the result is 0 rather than trying the next row.
        DynamicObject bizType = invoice.getDynamicObject("businesstype");
        if (bizType != null) {
            return (Long) bizType.getPkValue();
        }
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
            String poBillId = row.getString("pobillid1");
            if (poBillId != null && !poBillId.trim().isEmpty() && !"0".equals(poBillId.trim())) {
                DynamicObject order = QueryServiceHelper.queryOne("pur_order", "businesstype",
                        new QFilter("id", "=", Long.valueOf(poBillId.trim())).toArray());
                return order == null ? 0L : order.getLong("businesstype");
            }
        }
        return 0L;
    }

    /**
     * 生成应付的转换规则：按发票关联对账单（checkbillno、entryentity1.checkbillno1）分录的来源单据类型
     * （srcbilltype）取源单到 toBillType 的转换规则；类别 → 规则JSON数组（number、name、error）
     */
    public static Map<String, String> getBotpRule(DynamicObject[] invoices, String toBillType) {
        // Check numbers come from the header and from every row, and duplicates collapse in the
        // set.
        Set<String> checkNos = new HashSet<>(16);
        for (DynamicObject invoice : invoices) {
            checkNos.add(invoice.getString("checkbillno"));
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                checkNos.add(row.getString("checkbillno1"));
            }
        }
        Set<String> srcTypes = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("pur_check", "materialentry.srcbilltype srcbilltype",
                new QFilter("billno", "in", checkNos).toArray())) {
            String srcType = row.getString("srcbilltype");
            if (srcType != null) {
                // replace maps supplier-side type names onto purchase names, so scp_receipt
                // becomes pur_receipt. Every occurrence of scp in the name is replaced.
                srcTypes.add(srcType.replace("scp", "pur"));
            }
        }
        Map<String, String> rulesMap = new LinkedHashMap<>(8);
        for (String srcType : srcTypes) {
            List<Map<String, Object>> rules = new ArrayList<>(4);
            for (ConvertRuleElement rule : ConvertMetaServiceHelper.loadRules(srcType, toBillType)) {
                Map<String, Object> ruleMap = new HashMap<>(4);
                ruleMap.put("number", rule.getId());
                ruleMap.put("name", String.valueOf(rule.getName()));
                ruleMap.put("error", "");
                rules.add(ruleMap);
            }
            // Rules are loaded for every source type, but only types listed in RULE_KINDS with at
            // least one rule reach the result. For example, pur_instock rules go under instock,
            // and a type with no rules leaves no key.
            if (RULE_KINDS.containsKey(srcType) && !rules.isEmpty()) {
                rulesMap.put(RULE_KINDS.get(srcType), SerializationUtils.toJsonString(rules));
            }
        }
        return rulesMap;
    }
}
