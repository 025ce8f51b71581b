/*
 * Shipping logistics status codes; the refused status, stored as its string code, is the single
 * constant.
 */
package kd.scm.pur.common.enums;

/**
 * 发货单物流状态
 */
public enum LogstatusEnum {

    /** 已拒收 */
    REFUSED("D");

    private final String value;

    LogstatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
