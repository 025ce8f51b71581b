/*
 * Opens a dynamic form in the given view by having BillFormUtil build the show parameter from the
 * form id, custom parameters, callback and show type.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开表单。
 */
public class OpenFormUtil {

    /**
     * 以指定方式打开动态表单，带自定义参数与可选的关闭回调。
     */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType,
            Map<String, Object> customParams, CloseCallBack callBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, customParams, callBack, showType));
    }
}
