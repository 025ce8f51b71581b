package kd.scm.common.util.check;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账中心的入库对账参数扩展。
 */
public interface Icheck {

    /**
     * 由对账中心数据取入库（不匹配）对账的附加参数，可为 null。
     */
    Map<String, Object> getParamByInstock(DynamicObject checkCenter);
}
