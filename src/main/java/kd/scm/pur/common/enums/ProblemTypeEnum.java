/*
 * Problem types offered when confirming a quality rectification, each with a stored code and a
 * localized label.
 */
package kd.scm.pur.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 质量整改问题类型（确认时的下拉项）
 */
public enum ProblemTypeEnum {

    /** 已确认 */
    CONFIRMED("A", "已确认", "ProblemTypeEnum_0"),
    /** 待反馈 */
    PENDINGREFEEDBACK("B", "待反馈", "ProblemTypeEnum_1"),
    /** ICA/PCA已确认 */
    ICAPCACONFIRMED("C", "ICA/PCA已确认", "ProblemTypeEnum_2");

    private final String value;
    private final String desc;
    private final String resId;

    ProblemTypeEnum(String value, String desc, String resId) {
        this.value = value;
        this.desc = desc;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    /**
     * desc is the fallback text and resId is the resource key in scm-pur-common, so the label
     * follows the current language.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "scm-pur-common");
    }
}
