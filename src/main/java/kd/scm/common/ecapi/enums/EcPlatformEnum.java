/*
 * Lists the e-commerce platforms with their code and display name. fromVal turns a stored code
 * back into a constant.
 */
package kd.scm.common.ecapi.enums;

/**
 * 电商平台：取值即来源类型（srctype）下拉项与参数中开通平台的编码。
 */
public enum EcPlatformEnum {
    ECPLATFORM_JD("jd", "京东"), ECPLATFORM_SUNING("suning", "苏宁"), ECPLATFORM_ZKH("zkh", "震坤行");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * 按编码取平台，未知编码为 null。
     */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            // The constant's own code calls equals, so a null argument does not throw and ends in
            // null. The match is case-sensitive.
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
