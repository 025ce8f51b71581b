/*
 * Bill status constants, each holding the code stored in the bill status field.
 */
package kd.scm.common.enums;

/**
 * 单据状态（billstatus）：C 已审核，D 关闭。
 */
public enum BillStatusEnum {
    AUDIT("C"), CLOSED("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
