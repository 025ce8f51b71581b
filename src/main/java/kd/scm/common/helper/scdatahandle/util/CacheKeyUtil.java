package kd.scm.common.helper.scdatahandle.util;

/**
 * 页面缓存键。
 */
public class CacheKeyUtil {

    /**
     * 以 "_" 连接各段，如 ("pur", "pur_iminbill") 得 "pur_pur_iminbill"。
     */
    public static String makeCacheKey(String... parts) {
        // Parts are not escaped: ("a_b", "c") and ("a", "b_c") both give "a_b_c". A null part
        // becomes "null".
        return String.join("_", parts);
    }
}
