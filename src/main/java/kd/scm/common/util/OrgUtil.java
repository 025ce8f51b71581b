/*
 * Returns the organisation ids the current request user has permission for, as decided by the
 * platform permission service. Each public method asks that service for a permission result, and
 * permOrgs turns the result into a plain id list. When the result grants every organisation,
 * permOrgs lists all organisation ids instead.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户有权限的组织（取自平台权限）；拥有全部组织权限时返回 bos_org 的全部组织。
 */
public class OrgUtil {

    /**
     * 当前用户在采购应用下对该实体有查看权限的组织。
     */
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        return permOrgs(PermissionServiceHelper.getAllPermOrgs(userId(), "pur", entity, "view"));
    }

    /**
     * 当前用户在库存应用下对该实体有查看权限的组织。
     */
    public static List<Long> getAllInvViewPermissionOrgs(String entity) {
        return permOrgs(PermissionServiceHelper.getAllPermOrgs(userId(), "im", entity, "view"));
    }

    /**
     * 当前用户对该实体有权限的组织。
     */
    public static List<Long> getUserHasPermissionOrgs(String entity) {
        // Delegates to the purchase check, so the result is the organisations with view permission
        // under "pur" for this entity.
        return getAllPurViewPermissionOrgs(entity);
    }

    /**
     * 当前用户有权限的全部组织（不分实体）。
     */
    public static List<Long> getUserHasAllPurPermissionOrgs() {
        // Asks for the user's permitted organisations with no application, entity or permission
        // item, so any permission counts.
        return permOrgs(PermissionServiceHelper.getUserHasPermOrgs(userId()));
    }

    private static long userId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Turns a permission result into ids. With partial permission it copies the granted ids into a
     * new list. With all-organisation permission it queries every bos_org row, because the result
     * then carries a flag rather than the list.
     */
    private static List<Long> permOrgs(HasPermOrgResult result) {
        if (!result.hasAllOrgPerm()) {
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> ids = new ArrayList<>();
        // The empty filter array means no condition, so every organisation row is read.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
