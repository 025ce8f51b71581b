/*
 * Answers whether an organization has an enabled invoice-cloud configuration. It also opens the
 * invoice-cloud invoice list limited to given serial numbers. The list reuses BillFormUtil's list
 * parameters and reports back to the calling plugin through a close callback under the given
 * action id.
 */
package kd.scm.common.invcloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * 收票云。
 * 组织的收票云配置存于 pur_invcloudconfig：org（组织 id，Long）、enable（Boolean，启用）；
 * 收票云发票为 pur_invcloudinvoice，以 serialno（发票流水号）关联。
 */
public class InvoiceCloudHelper {

    /**
     * 组织是否启用了收票云；组织为空为否。
     */
    public static boolean hasInvCloudConfig(DynamicObject org) {
        // The null check comes first so getPkValue is never called on a null org. Both org and
        // enable must match for the config to count.
        return org != null && QueryServiceHelper.exists("pur_invcloudconfig", new QFilter[] {
            new QFilter("org", "=", org.getPkValue()).and("enable", "=", Boolean.TRUE)});
    }

    /**
     * 打开这些流水号的收票云发票列表，关闭时回调 actionId；单据组织作为自定义参数 org 传入。
     */
    public static void showInvoiceList(AbstractFormPlugin plugin, IDataModel model, Set<String> serialNos,
            String actionId) {
        // This opens the bos_list template in a main new tab with no custom params, so the org set
        // below is the only custom parameter.
        ListShowParameter param = BillFormUtil.assembleShowListFormParam("pur_invcloudinvoice", null,
                new CloseCallBack(plugin, actionId));
        DynamicObject org = (DynamicObject) model.getValue("org");
        // A bill without an org still opens the list, with a null org parameter.
        param.setCustomParam("org", org == null ? null : org.getPkValue());
        List<QFilter> filters = new ArrayList<>(1);
        // An "in" filter on the serial numbers, so only the invoices for these numbers are listed.
        filters.add(new QFilter("serialno", "in", serialNos));
        param.setListFilterParameter(new ListFilterParameter(filters, null));
        plugin.getView().showForm(param);
    }
}
