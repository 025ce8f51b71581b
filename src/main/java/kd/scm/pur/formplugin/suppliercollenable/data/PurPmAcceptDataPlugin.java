/*
 * Filters the acceptance list. It adds a purorg.id restriction to the base and core-bill
 * conditions, using the passed purchasing org ids or, when they are absent, the helper's available
 * org units.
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
 * 采购列表我的待办 - 履约记录
 * 验收单
 *
 * **/
public final class PurPmAcceptDataPlugin extends AbstractPurLinkDataPlugin {

    @Override
    protected void executeCreateNewData(List<QFilter> qFilterList) {
        // Reading the params before super is harmless, because super only appends filters and
        // never alters the params.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        super.executeCreateNewData(qFilterList);
        // 采购组织
        Object purOrgIds = customParams.get(SupplierAssignConstants.PURORGIDS);
        if (purOrgIds != null) {
            qFilterList.add(new QFilter("purorg.id", QCP.in, SerializationUtils.fromJsonString(purOrgIds.toString(), Collection.class)));
        } else {
            qFilterList.add(new QFilter("purorg.id", QCP.in, PurSupplierCollInitiateHelper.assembleAvailablePurOrgUnits()));
        }
    }
}
