/*
 * Narrows the bill list control billlistap to audited bills for the suppliers and start date
 * passed in the form's custom parameters, then reloads it. Both the after-create-new-data event
 * and each closed callback call refreshData. refreshData appends filters through the overridable
 * executeCreateNewData and then refreshes the list. Both event handlers are final, so subclasses
 * add conditions only by overriding executeCreateNewData and calling super.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/**
 * 采购列表我的待办 基类
 * */
abstract class AbstractPurDataPlugin extends AbstractFormPlugin {

    /**
     * Runs once after the form's new data is created, loading the list with its filters and
     * passing true to setSelectedAll.
     */
    @Override
    public final void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData(true);
    }

    /**
     * 构建我的待办场景过滤条件
     **/
    protected void executeCreateNewData(List<QFilter> qFilterList) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // 单据状态为审核后
        qFilterList.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal()));

        // 供应商
        Object supplierIds = customParams.get(SupplierAssignConstants.SUPPLIERIDS);
        // Supplier ids arrive as a JSON array string. Without them, supplier id is pinned to 0
        // instead of being left unrestricted.
        if (supplierIds != null) {
            qFilterList.add(new QFilter("supplier.id", QCP.in, SerializationUtils.fromJsonString(supplierIds.toString(), Collection.class)));
        } else {
            qFilterList.add(new QFilter("supplier.id", QCP.equals, 0L));
        }

        // 业务日期起
        Object bizDateStart = customParams.get(SupplierAssignConstants.BILLDATERANGESTART);
        // Only a String value counts as a start date and is parsed with the pattern yyyy-MM-dd
        // HH:mm:ss. A missing or non-String value falls back to DateUtil.formatStartDate of the
        // server time moved back twelve months.
        if (bizDateStart instanceof String) {
            qFilterList.add(new QFilter("biztime", ">=", DateUtil.string2date(bizDateStart.toString(),"yyyy-MM-dd HH:mm:ss")));
        } else {
            // 兜一道底。（如果 单据日期起 为空，则为now -12个月）
            Date now = TimeServiceHelper.now();
            qFilterList.add(new QFilter("biztime", ">=", DateUtil.formatStartDate(DateUtil.addMonth(now, -12))));
        }
    }

    /**
     * 关闭回调后刷新列表
     **/
    @Override
    public final void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        refreshData(false);
    }

    /**
     * 执行createNewData并刷新列表
     * **/
    protected final void refreshData(boolean clear) {
        BillList billlistap = this.getView().getControl("billlistap");
        if (billlistap != null) {
            // Filters are appended in place to the control's own query filter list, alongside any
            // conditions it already holds.
            List<QFilter> qFilterList = billlistap.getQueryFilterParameter().getQFilters();

            executeCreateNewData(qFilterList);

            billlistap.setSelectedAll(clear);
            // Without a billlistap control, neither filters nor refresh happen.
            billlistap.refreshData();
        }
    }
}
