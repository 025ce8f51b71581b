/*
 * Finds which extended invoice fields map to payable bill fields, using the enabled rows of
 * pur_apextfield.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票生成应付的扩展字段。映射配置 pur_apextfield：srcfield（发票字段）、tarfield（应付单字段）、enable（Boolean）
 */
public class CreateAPBillSupportHelper {

    /**
     * 启用的扩展字段映射（发票字段 → 应付单字段），只含这些发票上存在的字段
     */
    public static Map<String, String> getAllExtendCQFields(DynamicObject[] invoices) {
        // A mapping is kept if at least one of the given invoices defines the source field. An
        // empty invoice array gives an empty map.
        Map<String, String> fields = new HashMap<>(8);
        for (DynamicObject config : QueryServiceHelper.query("pur_apextfield", "srcfield,tarfield",
                new QFilter("enable", "=", Boolean.TRUE).toArray())) {
            String srcField = config.getString("srcfield");
            for (DynamicObject invoice : invoices) {
                if (invoice.getDataEntityType().getProperties().containsKey(srcField)) {
                    // If two enabled configurations name the same source field, the one read later
                    // replaces the earlier target.
                    fields.put(srcField, config.getString("tarfield"));
                }
            }
        }
        return fields;
    }
}
