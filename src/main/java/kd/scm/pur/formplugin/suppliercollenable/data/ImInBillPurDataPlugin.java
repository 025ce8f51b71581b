/*
 * Filters the inbound notice list. On top of the base and core-bill conditions, it restricts
 * bizorg.id to the passed purchasing organization ids, or otherwise to
 * PurSupplierCollInitiateHelper.assembleAvailablePurOrgUnits.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/**
 * 采购列表我的待办 - 销售记录
 * 入库通知单
 *
 * **/
public final class ImInBillPurDataPlugin extends AbstractPurLinkDataPlugin {

    @Override
    protected void executeCreateNewData(List<QFilter> qFilterList) {
        super.executeCreateNewData(qFilterList);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // 采购组织
        Object purOrgIds = customParams.get(SupplierAssignConstants.PURORGIDS);
        // Unlike the supplier and core-bill fallbacks, a missing org list does not pin the id to
        // 0. Instead it widens to the helper's available org units.
        if (purOrgIds != null) {
            qFilterList.add(new QFilter("bizorg.id", QCP.in, SerializationUtils.fromJsonString(purOrgIds.toString(), Collection.class)));
        } else {
            qFilterList.add(new QFilter("bizorg.id", QCP.in, PurSupplierCollInitiateHelper.assembleAvailablePurOrgUnits()));
        }
    }
}
