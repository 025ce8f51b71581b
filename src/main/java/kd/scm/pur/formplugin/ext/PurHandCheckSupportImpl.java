/*
 * Default hand-check extension: it declares no extra fields. It converts a filter map key by key:
 * each DynamicObject value becomes its primary key as a string, and every other value passes
 * through unchanged.
 */
package kd.scm.pur.formplugin.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

/**
 * 对账中心扩展点的默认实现：标准界面没有扩展字段；参数按原字段标识传递，基础资料传其id
 */
public class PurHandCheckSupportImpl implements IPurHandCheckSupport {

    @Override
    public List<String> getExtendParams() {
        return new ArrayList<>(0);
    }

    @Override
    public Map<String, Object> getParamsMap(Map<String, Object> filter) {
        Map<String, Object> params = new HashMap<>(filter.size());
        filter.forEach((key, value) -> params.put(key,
                value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value));
        return params;
    }
}
