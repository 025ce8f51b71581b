package kd.sdk.scm.pur.extpoint;

import java.util.List;
import java.util.Map;

/**
 * 对账中心扩展点（SCM_PUR_HANDCHECK_SUPPORT）：扩展的过滤字段及其传给对账界面的参数
 */
public interface IPurHandCheckSupport {

    /**
     * 需要从对账中心界面读取的扩展字段标识
     */
    List<String> getExtendParams();

    /**
     * 把扩展字段的值（字段标识 → 非空值）转换为传给对账界面的参数
     */
    Map<String, Object> getParamsMap(Map<String, Object> filter);
}
