/*
 * Confirmation status constants, each holding the code stored in the confirm status field.
 */
package kd.scm.common.enums;

/**
 * 确认状态（cfmstatus）：A 未确认，B 已确认。
 */
public enum ConfirmStatusEnum {
    UNCONFIRM("A"), CONFIRM("B");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
