/*
 * Adds a core-bill link to the base audited, supplier and date filters. Entry lines must carry one
 * of the passed core bill ids in billentry.mainbillid, or id 0 when none are passed.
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
 * 采购列表我的待办 基类（按核心单据关联）
 * */
abstract class AbstractPurLinkDataPlugin extends AbstractPurDataPlugin {

    @Override
    protected void executeCreateNewData(List<QFilter> qFilterList) {
        super.executeCreateNewData(qFilterList);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        Object coreBillIdsParam = customParams.get(SupplierAssignConstants.COREBILLIDS);
        if (coreBillIdsParam != null) {
            // Ids come as a JSON array of numeric strings. Long.parseLong throws on a non-numeric
            // value, and the HashSet drops duplicates, so ["101","101","205"] becomes {101, 205}.
            Collection<String> coreBillStringIds = SerializationUtils.fromJsonString(coreBillIdsParam.toString(), Collection.class);
            Collection<Long> coreBillLongIds = new HashSet<>(coreBillStringIds.size());
            coreBillStringIds.forEach(v -> coreBillLongIds.add(Long.parseLong(v)));

            qFilterList.add(new QFilter("billentry.mainbillid", QCP.in, coreBillLongIds));
        } else {
            qFilterList.add(new QFilter("billentry.mainbillid", QCP.equals, 0L));
        }

    }
}
