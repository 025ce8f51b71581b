package kd.scm.common.invcloud.enums;

/**
 * 收票云发票类型编码（invoicetype）：26、27、30 为数电或境外发票。
 */
public enum InvoiceTypeEnum {
    INVOICETYPE26("26"), INVOICETYPE27("27"), INVOICETYPE30("30");

    private final String val;

    InvoiceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
