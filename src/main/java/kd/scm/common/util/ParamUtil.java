/*
 * Reads application parameters from scm_appparam, one record per application, selected by paramid.
 * getParamObj loads a single field and turns base-data values into a small map. The boolean
 * readers build on getParamObj and treat anything other than a text of "true" as false.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用参数读取。
 * 参数存于 scm_appparam，每个应用一条：paramid 为参数标识（采购 "eae607fb000143ac"，商城 "mal"），
 * 其余字段即各参数项（采购如 connecterp、iscblink、isautoreceive、isenableinvcloud）。
 */
public class ParamUtil {

    /** 采购应用参数标识 */
    public static final String PUR_PARAM_ID = "eae607fb000143ac";

    /**
     * 读取参数值：基础资料返回含 id、number、name 的 Map，其余原值返回；无记录或无此项为 null。
     */
    public static Object getParamObj(String paramId, String paramKey) {
        // Only the requested field is loaded, so the returned record carries nothing else. A
        // missing record gives null.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("scm_appparam", paramKey,
                new QFilter[] {new QFilter("paramid", "=", paramId)});
        Object value = param == null ? null : param.get(paramKey);
        // A base-data value is reduced to its primary key, number and name, so callers do not get
        // the full data object.
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", obj.getPkValue());
            map.put("number", obj.getString("number"));
            map.put("name", obj.getString("name"));
            return map;
        }
        return value;
    }

    /**
     * 读取采购应用的布尔参数，未设置为 false。
     */
    public static boolean getBooleanParam(String paramKey) {
        // Uses PUR_PARAM_ID, so this overload only covers the purchase application's parameters.
        return getBooleanParam(PUR_PARAM_ID, paramKey);
    }

    /**
     * 读取指定应用的布尔参数，未设置为 false。
     */
    public static boolean getBooleanParam(String paramId, String paramKey) {
        Object value = getParamObj(paramId, paramKey);
        // Boolean.parseBoolean ignores case, so a stored true or "TRUE" gives true. Null, "1" or
        // "yes" all give false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
