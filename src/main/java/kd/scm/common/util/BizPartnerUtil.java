/*
 * Groups the enabled admin users of business partners by partner id, reading bos_bizpartneruser in
 * one query.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴用户。
 * 商务伙伴用户存于 bos_bizpartneruser：bizpartner（商务伙伴）、user（用户）、isadmin（Boolean，管理员）、
 * enable（Boolean，启用）。
 */
public class BizPartnerUtil {

    /**
     * 商务伙伴 id → 其启用的管理员用户记录 id（按 id 升序）。
     */
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        // The map is presized to the number of partners asked for. A partner with no enabled admin
        // gets no key at all, not an empty list.
        Map<Long, List<Long>> result = new HashMap<>(bizPartnerIds.size());
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds).and("isadmin", "=", Boolean.TRUE)
                .and("enable", "=", Boolean.TRUE);
        // Sorted by id, so each partner's list is in ascending id order. Partners 1 and 2 with
        // admin rows 10, 11 and 12 give {1: [10, 12], 2: [11]} when row 11 belongs to partner 2.
        for (DynamicObject user : QueryServiceHelper.query("bos_bizpartneruser", "id,bizpartner", filter.toArray(), "id")) {
            result.computeIfAbsent(user.getLong("bizpartner"), k -> new ArrayList<>()).add(user.getLong("id"));
        }
        return result;
    }
}
