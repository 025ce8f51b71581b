/*
 * Filters the purchase order list on the base conditions only, with no core-bill link. It adds an
 * org.id restriction, an optional upper bound on biztime and an optional caller-supplied filter.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/**
 * 采购列表我的待办 - 履约记录
 * 采购订单
 *
 * **/
public final class PurPmOrderDataPlugin extends AbstractPurDataPlugin {

    @Override
    protected void executeCreateNewData(List<QFilter> qFilterList) {
        super.executeCreateNewData(qFilterList);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 采购组织
        Object purOrgIds = customParams.get(SupplierAssignConstants.PURORGIDS);
        // The org key is matched on org.id here, unlike bizorg.id or purorg.id in the sibling
        // lists. An absent key falls back to the helper's available org units.
        if (purOrgIds != null) {
            qFilterList.add(new QFilter("org.id", QCP.in, SerializationUtils.fromJsonString(purOrgIds.toString(), Collection.class)));
        } else {
            qFilterList.add(new QFilter("org.id", QCP.in, PurSupplierCollInitiateHelper.assembleAvailablePurOrgUnits()));
        }

        // 业务日期止
        Object bizDateEnd = customParams.get(SupplierAssignConstants.BILLDATERANGEEND);
        // Only a String end date applies, parsed as yyyy-MM-dd HH:mm:ss. Unlike the start date
        // there is no fallback, so without it orders after the start date stay unbounded above.
        if (bizDateEnd instanceof String) {
            qFilterList.add(new QFilter("biztime", "<=", DateUtil.string2date(bizDateEnd.toString(),"yyyy-MM-dd HH:mm:ss")));
        }

        // 自定义过滤条件
        Object customQFilter = customParams.get(SupplierAssignConstants.CUSTOMQFILTER);
        if (customQFilter != null) {
            // The custom filter arrives as a serialized QFilter JSON string. It is deserialized
            // and appended unchanged next to the other conditions.
            qFilterList.add(SerializationUtils.fromJsonString(customQFilter.toString(), QFilter.class));
        }
    }
}
