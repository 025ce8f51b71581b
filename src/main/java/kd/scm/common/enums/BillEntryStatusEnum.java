/*
 * Entry row status constants, each holding the code stored in the entry status field.
 */
package kd.scm.common.enums;

/**
 * 分录行状态（entrystatus）：A 正常，B 关闭。
 */
public enum BillEntryStatusEnum {
    COMMON("A"), CLOSED("B");

    private final String value;

    BillEntryStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
