/*
 * Discount type constants, each holding the code stored in the discount type field.
 */
package kd.scm.common.enums;

/**
 * 折扣方式（discounttype）：A 折扣率(%)，B 单位折扣额；其他值为无折扣。
 */
public enum DiscountTypeEnum {
    DISRATE("A"), UNITDIS("B");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
