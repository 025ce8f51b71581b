// Stand-in for the mall app's remote service IMalNewShopCenterService (reached through DispatchServiceHelper).
package kd.scm.mal.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.service.MalGenericService;

public class MalNewShopCenterServiceImpl {

    /** Shop-centre view → cfmstatus of the invoices it shows (A to sign, B signed, C rejected). */
    private static final Map<String, String> STATUS = Map.of("myinvoicedata", "A", "myinvoiceeddata", "B",
            "myrejectinvoicedata", "C");

    /**
     * Ids of the entity's records matching the filters, in the view's status, within the current user's mall authority.
     */
    public Set<Long> queryTarEntityID(QFilter[] filters, String statusKey, String entityNumber) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new MalGenericService().getMalAuthorityFilter(RequestContext.get().getUserId(), "org.id", entityNumber));
        if (STATUS.containsKey(statusKey)) {
            all.add(new QFilter("cfmstatus", "=", STATUS.get(statusKey)));
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", all.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
