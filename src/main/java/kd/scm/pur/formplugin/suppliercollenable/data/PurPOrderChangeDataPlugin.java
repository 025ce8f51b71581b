/*
 * Filters the purchase change list and extends the base class directly, not the core-bill base. It
 * repeats the core-bill id parsing but matches on the header field sourceid, and it also requires
 * activestatus A.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/**
 * 采购列表我的待办 - 销售记录
 * 采购变更单
 *
 * **/
public final class PurPOrderChangeDataPlugin extends AbstractPurDataPlugin {

    @Override
    protected void executeCreateNewData(List<QFilter> qFilterList) {
        super.executeCreateNewData(qFilterList);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        Object coreBillIdsParam = customParams.get(SupplierAssignConstants.COREBILLIDS);
        if (coreBillIdsParam != null) {
            // Each id must be a numeric string, or Long.parseLong throws, and duplicates collapse
            // in the HashSet. For example, ["7","7"] yields {7}. With no ids, sourceid is pinned
            // to 0.
            Collection<String> coreBillStringIds = SerializationUtils.fromJsonString(coreBillIdsParam.toString(), Collection.class);
            Collection<Long> coreBillLongIds = new HashSet<>(coreBillStringIds.size());
            coreBillStringIds.forEach(v -> coreBillLongIds.add(Long.parseLong(v)));

            qFilterList.add(new QFilter("sourceid", QCP.in, coreBillLongIds));
        } else {
            qFilterList.add(new QFilter("sourceid", QCP.equals, 0L));
        }

        qFilterList.add(new QFilter("activestatus", QCP.equals, "A"));
    }
}
