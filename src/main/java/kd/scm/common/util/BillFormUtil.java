/*
 * Builds show parameters for dynamic forms, bill lists and single bills through one shared fill
 * step. It also activates a tab, pulls list filter conditions out of custom parameters, and loads
 * the single selected row of the list control "billlistap".
 */
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 打开单据、列表、动态表单的参数组装。
 */
public class BillFormUtil {

    /**
     * 动态表单显示参数。
     */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack callBack, ShowType showType) {
        // Plain form parameter, filled with id, show type, custom params and callback by fill.
        return fill(new FormShowParameter(), formId, showType, customParams, callBack);
    }

    /**
     * 单据列表显示参数（列表模板 bos_list，主页签打开）。
     */
    public static ListShowParameter assembleShowListFormParam(String billFormId, Map<String, Object> customParams,
            CloseCallBack callBack) {
        // The form id is always the bos_list template, and the bill to list is set separately
        // through setBillFormId.
        ListShowParameter param = fill(new ListShowParameter(), "bos_list", ShowType.MainNewTabPage, customParams,
                callBack);
        param.setBillFormId(billFormId);
        return param;
    }

    /**
     * 按主键以指定状态打开单据。
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType,
            OperationStatus status, Object pkId, Map<String, Object> customParams, CloseCallBack callBack) {
        BillShowParameter param = fill(new BillShowParameter(), formId, showType, customParams, callBack);
        // The key and status are set after fill, so they are not affected by the custom
        // parameters.
        param.setPkId(pkId);
        param.setStatus(status);
        return param;
    }

    /**
     * 激活页签控件 tabKey 的页签 pageKey；无此页签控件时不处理。
     */
    public static void activeTab(IFormView view, String tabKey, String pageKey) {
        Object tab = view.getControl(tabKey);
        // A missing control or one of another type is ignored without an error.
        if (tab instanceof Tab) {
            ((Tab) tab).activeTab(pageKey);
        }
    }

    /**
     * 自定义参数中值为 Map（比较符 → 值）的项即列表过滤条件：字段 → (比较符 → 值)。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> getCustomParamsForList(Map<String, Object> customParams) {
        Map<String, Map<String, Object>> filterMap = new LinkedHashMap<>();
        if (customParams != null) {
            customParams.forEach((key, value) -> {
                // Only entries whose value is a Map are kept. {"billstatus": {"=": "C"}, "org": 1}
                // gives just billstatus. A null argument gives an empty map, and insertion order
                // is kept.
                if (value instanceof Map) {
                    filterMap.put(key, (Map<String, Object>) value);
                }
            });
        }
        return filterMap;
    }

    /**
     * 列表中选中的唯一一行，按实体加载；未选或多选时提示并返回 null。
     */
    public static DynamicObject getSelectData(IFormView view, String entity) {
        // Assumes the view has a BillList control keyed "billlistap".
        Object[] pks = ((BillList) view.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        // Zero or several selected rows both show the tip and return null.
        if (pks.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "BillFormUtil_0", "scm-common"));
            return null;
        }
        // The row is reloaded in full for the given entity rather than taken from the list
        // columns.
        return BusinessDataServiceHelper.loadSingle(pks[0], entity);
    }

    /**
     * Shared by all three builders. The generic type lets each builder get back its own parameter
     * subtype.
     */
    private static <T extends FormShowParameter> T fill(T param, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack callBack) {
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        // A null map or callback leaves the parameter's existing value in place instead of
        // clearing it.
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        if (callBack != null) {
            param.setCloseCallBack(callBack);
        }
        return param;
    }
}
