/*
 * Reads the business types configured for a bill entity and bill type from scm_billbiztype, with
 * duplicates removed.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据类型可用的业务类型。
 * 对应关系存于 scm_billbiztype：billentity（单据实体编码）、billtype（单据类型 id，Long）、biztype（业务类型 id，Long）。
 */
public class BizTypeHelper {

    /**
     * 该单据实体、单据类型下配置的业务类型 id（去重）。
     */
    public static List<Long> getAllBizTypes(String entity, long billTypeId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("scm_billbiztype", "biztype", new QFilter[] {
            new QFilter("billentity", "=", entity).and("billtype", "=", billTypeId)})) {
            // The contains check keeps only the first occurrence in query order, so biztype rows
            // 5, 7, 5 give [5, 7].
            if (!ids.contains(row.getLong("biztype"))) {
                ids.add(row.getLong("biztype"));
            }
        }
        return ids;
    }
}
