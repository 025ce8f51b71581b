/*
 * Checks for enabled integration configs by type in scm_apiconfig. The has-checks run an exists
 * query with a shared filter on type plus enable. The EAS check instead loads the record, so the
 * same record can also be returned to callers.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集成配置判断。
 * 配置存于 scm_apiconfig：type（对接类型："cqscm" 本系统供应链，"eas" EAS，"easscm" EAS 供应链，"xkscm" XK 供应链）、
 * enable（Boolean，是否启用）；只认启用的配置。
 */
public class ApiConfigUtil {

    private static final String CONFIG = "scm_apiconfig";

    public static boolean hasCQScmConfig() {
        return hasConfig("cqscm");
    }

    public static boolean hasEASConfig() {
        // Same filter as the other checks, but it goes through the loaded record, so it is true
        // exactly when getEasConfig finds an enabled "eas" row.
        return getEasConfig() != null;
    }

    public static boolean hasEASScmConfig() {
        return hasConfig("easscm");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("xkscm");
    }

    /**
     * EAS 集成配置记录，无则 null。
     */
    public static Object getEasConfig() {
        // Ordered by id, so the enabled EAS config with the smallest id is returned as a loaded
        // object.
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG, "id,type,enable", filter("eas"), "id");
        return configs.length == 0 ? null : configs[0];
    }

    private static boolean hasConfig(String type) {
        return QueryServiceHelper.exists(CONFIG, filter(type));
    }

    private static QFilter[] filter(String type) {
        // A row must match the type and also be enabled. A disabled config of that type is
        // ignored.
        return new QFilter[] {new QFilter("type", "=", type).and("enable", "=", Boolean.TRUE)};
    }
}
