/*
 * Fills a bill header's business partner and contact from the chosen supplier. The contact is
 * looked up among the partner's enabled admin supplier users.
 */
package kd.scm.pur.formplugin.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 供应商变化时带出商务伙伴及默认联系人
 */
public class PurSupplierContacterUtil {

    /**
     * 设置表头 bizpartner 为供应商的商务伙伴，contacter 为该商务伙伴的第一个启用的管理员供应商用户；
     * 供应商为空或无商务伙伴时两者清空
     */
    public static void supplierChange(IDataModel model, DynamicObject supplier) {
        long bizPartnerId = supplier == null ? 0L : supplier.getLong("bizpartner_id");
        if (bizPartnerId == 0L) {
            model.setValue("bizpartner", null);
            model.setValue("contacter", null);
            return;
        }
        model.setValue("bizpartner", bizPartnerId);
        // The helper takes a set and returns a map keyed by partner id. The single id is wrapped
        // in a set and its own entry is read back; a missing key gives null.
        List<Long> userIds = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(
                new HashSet<>(Collections.singleton(bizPartnerId))).get(bizPartnerId);
        model.setValue("contacter", userIds == null || userIds.isEmpty() ? null : userIds.get(0));
    }
}
