/*
 * Passes the default mall version check straight through to MalOrderParamUtil.
 */
package kd.scm.common.util;

/**
 * 商城订单工具。
 */
public class MalOrderUtil {

    /**
     * 是否启用默认商城版本，同 {@link MalOrderParamUtil#getDefaultMalVersion()}。
     */
    public static boolean getDefaultMalVersion() {
        return MalOrderParamUtil.getDefaultMalVersion();
    }
}
