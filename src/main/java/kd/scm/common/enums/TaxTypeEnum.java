/*
 * Tax type constants, each holding the code stored in the tax type field.
 */
package kd.scm.common.enums;

/**
 * 计税类型（taxtype）：1、2 为含税类型；其他值为不含税。
 */
public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("1"), TAXSINPRICE_INTAX("2");

    private final String value;

    TaxTypeEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }
}
