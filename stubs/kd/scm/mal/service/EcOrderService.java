// Stand-in for the e-commerce platforms' remote order service EcOrderService (reached through DispatchServiceHelper).
package kd.scm.mal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EcOrderService {

    /**
     * The platform's e-commerce order (mal_ecorder) with its invoice state, or null.
     */
    public DynamicObject queryEcOrderByPk(String platform, String pk) {
        return QueryServiceHelper.queryOne("mal_ecorder", "id,platform,suborderid,invoicestate,invoiceresult",
                new QFilter("id", "=", Long.valueOf(pk.trim())).and("platform", "=", platform).toArray());
    }
}
