/*
 * Holds the custom parameter keys that pages pass to each other when enabling purchase
 * collaboration. The private constructor keeps the class from being instantiated, so the keys are
 * used only as static constants.
 */
package kd.scm.pur.common.constant;

/**
 * 启用采购协同：页面间传递的自定义参数键
 */
public final class SupplierAssignConstants {

    /** 供应商协同记录id（JSON数组），或单个供应商id */
    public static final String SUPPLIERCOLLIDS = "suppliercollids";
    /** 供应商id（JSON数组） */
    public static final String SUPPLIERIDS = "supplierids";
    /** 采购组织id（JSON数组） */
    public static final String PURORGIDS = "purorgids";
    /** 业务日期范围起 */
    public static final String BILLDATERANGESTART = "billdaterangestart";
    /** 业务日期范围止 */
    public static final String BILLDATERANGEEND = "billdaterangeend";
    /** 勾选的核心单据（采购订单）id（JSON数组） */
    public static final String COREBILLIDS = "corebillids";
    /** 过滤面板条件（JSON） */
    public static final String CUSTOMQFILTER = "customqfilter";
    /** 最大返回数据量 */
    public static final String MAXRETURNDATA = "maxreturndata";

    private SupplierAssignConstants() {
    }
}
