// Stand-in for the form platform: user permissions, read from the stored records of perm_userorg
// (user, org, entity — an empty entity grants every entity; allorg true grants every org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return getAllPermOrgs(userId, null, null, null);
    }

    /**
     * appId and permItemId are ignored here, so every grant row for the entity counts whatever
     * permission item is asked, while the platform checks the permission item itself.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject grant : Store.select("perm_userorg", new QFilter[] {new QFilter("user", "=", userId)})) {
            String entity = grant.getString("entity");
            if (entityNum == null || entity == null || entity.isEmpty() || entity.equals(entityNum)) {
                all |= grant.getBoolean("allorg");
                if (!orgs.contains(grant.getLong("org"))) {
                    orgs.add(grant.getLong("org"));
                }
            }
        }
        boolean allOrgs = all;
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return allOrgs;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }
}
