/*
 * Status codes shared by each quality rectification stage field. getValue, not getVal, returns the
 * stored code.
 */
package kd.scm.common.enums;

/**
 * 质量整改各阶段状态（icastatus、pcastatus、verifystatus）：A 待反馈，B 待确认，C 已确认，D 待重新反馈。
 */
public enum QualityRectificEnum {
    PENDINGFEEDBACK("A"), PENDINGCONFIRMATION("B"), CONFIRMED("C"), PENDINGREFEEDBACK("D");

    private final String value;

    QualityRectificEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
