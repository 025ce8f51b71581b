// Stand-in for the mall app's remote service MalGenericService (reached through DispatchServiceHelper).
package kd.scm.mal.service;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MalGenericService {

    /**
     * The user's permitted orgs for the entity in the mall app, as a filter on the given org field.
     */
    public QFilter getMalAuthorityFilter(String userId, String orgField, String entityNumber) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), "mal", entityNumber, "view");
        return result.hasAllOrgPerm() ? QFilter.isNotNull(orgField) : new QFilter(orgField, "in", result.getHasPermOrgs());
    }
}
