/*
 * Supplies inventory reconciliation parameters by passing the warehouses chosen in the
 * reconciliation centre.
 */
package kd.scm.common.util.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 默认实现：传递仓库范围。
 */
public class HandCheckImpl implements Icheck {

    /**
     * 仓库（多选 warehouse）的 id 以逗号连接放在 "warehouse"。
     */
    @Override
    public Map<String, Object> getParamByInstock(DynamicObject checkCenter) {
        // The warehouse ids from the multi-select field are joined by CommonUtil.objs2str and
        // stored under the single key "warehouse".
        Map<String, Object> params = new HashMap<>(1);
        params.put("warehouse", CommonUtil.objs2str(
                DynamicObjectUtil.getMulBaseDataOfId(checkCenter.getDynamicObjectCollection("warehouse"))));
        return params;
    }
}
