/*
 * Finds the bd_operator record linked to the current user, preferring one created in the current
 * organisation.
 */
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务员。
 * 业务员存于 bd_operator：operator（对应用户 id，Long）、createorg（所属组织）。
 */
public class PurBizPersonUtil {

    /**
     * 当前用户对应的业务员 id，优先当前组织的；无则 null。
     */
    public static Object getBizPerson() {
        // Results are ordered by id, so the fallback is the lowest id. For example, with operator
        // 5 in org 200 and operator 9 in org 100, current org 100 returns 9 and current org 300
        // returns 5.
        RequestContext ctx = RequestContext.get();
        Object first = null;
        for (DynamicObject person : QueryServiceHelper.query("bd_operator", "id,createorg",
                new QFilter[] {new QFilter("operator", "=", ctx.getCurrUserId())}, "id")) {
            if (person.getLong("createorg") == ctx.getOrgId()) {
                return person.get("id");
            }
            // Only the first row seen is kept as the fallback. A later row can still win by
            // matching the current organisation.
            first = first == null ? person.get("id") : first;
        }
        return first;
    }
}
