/*
 * Works out the single data channel shared by a set of purchase invoices.
 */
package kd.scm.pur.business;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票签收单（pur_invoice）的对接数据通道
 */
public class PurInvoiceJointHelper {

    /**
     * 所选发票共同的数据通道（分录 materialentry.jointdatachannelid）；都未指定时为null，通道不一致时抛出异常
     */
    public static DynamicObject getInvoiceJointChannelCache(Object[] pks) {
        Set<String> channels = new HashSet<>(4);
        // The query returns one row per invoice entry, so every row's channel is checked. Blank
        // channel ids are ignored.
        for (DynamicObject row : QueryServiceHelper.query("pur_invoice", "materialentry.jointdatachannelid channel",
                new QFilter("id", "in", pks).toArray())) {
            String channel = row.getString("channel");
            if (channel != null && !channel.trim().isEmpty()) {
                channels.add(channel.trim());
            }
        }
        // Two different non-blank channels among the selected invoices raise a business exception.
        if (channels.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选发票的数据通道不同。",
                    "PurInvoiceJointHelper_0", "scm-pur-business"));
        }
        // One channel id is parsed as a Long and loaded from cache. No channel gives null.
        return channels.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(channels.iterator().next()), "pbd_scdatachannel");
    }
}
