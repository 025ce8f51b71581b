/*
 * Runs the inactivation result report as soon as the form is created and restricts it to the
 * supplier passed in the SUPPLIERCOLLIDS custom parameter. The filter added in beforeQuery is read
 * as a custom filter by PurInactiveResultReport.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/**
 * 供应商协同禁用单据查看
 */
public final class PurInactiveResultPlugin extends AbstractReportFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ((ReportView) this.getView()).fireQuery();
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        Object assignSupplierId = this.getView().getFormShowParameter().getCustomParam(SupplierAssignConstants.SUPPLIERCOLLIDS);
        // Without the parameter no supplier filter is added, and the report covers every supplier
        // that the mandatory filter lets through.
        if (assignSupplierId != null) {
            List<QFilter> qFilterList = new ArrayList<QFilter>(16);
            qFilterList.add(new QFilter("supplier.id", "=", assignSupplierId));
            queryParam.getCustomFilter().addAll(qFilterList);
        }
    }
}
