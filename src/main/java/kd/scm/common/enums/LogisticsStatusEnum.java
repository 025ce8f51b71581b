/*
 * Row logistics status constants, each holding the code stored in the row logistics field.
 */
package kd.scm.common.enums;

/**
 * 行物流状态（rowlogstatus）：C 全部收货，E 全部入库。
 */
public enum LogisticsStatusEnum {
    ALLRECIPT("C"), ALLINSTOCK("E");

    private final String value;

    LogisticsStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
