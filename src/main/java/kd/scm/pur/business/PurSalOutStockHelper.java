/*
 * Builds the show parameter for opening one or more sales outbound bills.
 */
package kd.scm.pur.business;

import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BillFormUtil;

/**
 * 发货单（pur_saloutstock）助手
 */
public class PurSalOutStockHelper {

    /**
     * 打开指定的发货单：只有一张时查看该单据（表单 formId），否则打开按id过滤的单据列表（单据 entityNumber）
     */
    public static FormShowParameter assembleShowParameter(String formId, String entityNumber, Set<Long> billIds) {
        // With exactly one id, the bill form opens in view mode in a new main tab.
        if (billIds.size() == 1) {
            return BillFormUtil.assembleShowBillFormParam(formId, ShowType.MainNewTabPage, OperationStatus.VIEW,
                    billIds.iterator().next(), null, null);
        }
        ListShowParameter param = BillFormUtil.assembleShowListFormParam(entityNumber, null, null);
        // Any other count, including an empty set, opens the list limited to the given ids by an
        // "in" filter.
        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", billIds));
        return param;
    }
}
