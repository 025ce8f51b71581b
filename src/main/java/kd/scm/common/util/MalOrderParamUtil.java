package kd.scm.common.util;

/**
 * 商城参数（scm_appparam 中 paramid 为 "mal" 的一条）。
 */
public class MalOrderParamUtil {

    /** 商城应用参数标识 */
    public static final String MAL_PARAM_ID = "mal";

    /**
     * 是否启用默认商城版本（商城参数 defaultmalversion，Boolean）。
     */
    public static boolean getDefaultMalVersion() {
        // Reads the "mal" parameter record, the same one that holds openedemal.
        return ParamUtil.getBooleanParam(MAL_PARAM_ID, "defaultmalversion");
    }
}
