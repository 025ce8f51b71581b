/*
 * Stage constants of a quality rectification. VILIFY carries the code "verify", so its tab key is
 * "verifytab".
 */
package kd.scm.common.enums;

/**
 * 质量整改总体阶段；取值加 "tab" 即 status_tabap 中的页签标识。
 */
public enum QualityRectificStatusEnum {
    START("start"), ICA("ica"), PCA("pca"), VILIFY("verify"), FINISH("finish");

    private final String value;

    QualityRectificStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
