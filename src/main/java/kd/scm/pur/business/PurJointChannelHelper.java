/*
 * Decides which connected system a purchase bill's data channel points to. The channel comes from
 * the first entry row with a non-blank channel id, or else from the default channel. Its
 * connecterp value is reduced to a system type by getSystemType and compared with the requested
 * type.
 */
package kd.scm.pur.business;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * 采购单据的对接数据通道。单据分录 materialentry.jointdatachannelid 记录数据通道（pbd_scdatachannel）id，
 * 空或空格表示未指定；通道的对接系统类型由 connecterp 得出："eas"、"k3cloud"，其余为本系统 "self"。
 */
public class PurJointChannelHelper {

    /**
     * Entity number of the data channel, used for every cached channel load.
     */
    private static final String CHANNEL = "pbd_scdatachannel";

    /**
     * 这些单据是否来自多个数据通道
     */
    public static boolean checkMultiJointSystem(Collection<String> entityNumbers) {
        // Every entry row of each named entity is queried with no condition, and distinct
        // non-blank channel ids are collected across all of them.
        Set<String> channels = new HashSet<>(8);
        for (String entity : entityNumbers) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "materialentry.jointdatachannelid channel", new QFilter[0])) {
                String channel = row.getString("channel");
                if (channel != null && !channel.trim().isEmpty()) {
                    channels.add(channel.trim());
                }
            }
        }
        return channels.size() > 1;
    }

    /**
     * 默认数据通道是否为指定的对接系统类型
     */
    public static boolean defaultChannelHasSpecJointSystemType(String systemType) {
        // The cast picks the single-channel overload, so only the default channel is checked.
        return hasDefaultJointChannel((DynamicObject) null, systemType);
    }

    /**
     * 数据通道（为空时取默认通道）是否为指定的对接系统类型
     */
    public static boolean hasDefaultJointChannel(DynamicObject channel, String systemType) {
        if (channel == null) {
            // With no default channel id, the channel stays null and the result is false.
            String defaultId = SystemJointChannelHelper.getDefaultJointChannelId();
            channel = defaultId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(defaultId), CHANNEL);
        }
        return channel != null && systemType.equals(getSystemType(channel.getString("connecterp")));
    }

    /**
     * 单据的数据通道（取第一个指定了通道的分录行；都未指定时取默认通道）是否为指定的对接系统类型
     */
    public static boolean hasDefaultJointChannel(DynamicObject[] bills, String systemType) {
        // Bills and rows are scanned in order, and the first row with a non-blank channel decides
        // the answer. Later rows and bills are not checked.
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String channelId = row.getString("jointdatachannelid");
                if (channelId != null && !channelId.trim().isEmpty()) {
                    return hasDefaultJointChannel(
                            BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(channelId.trim()), CHANNEL), systemType);
                }
            }
        }
        // Reached only when no row in any bill names a channel, so the default channel decides.
        return hasDefaultJointChannel((DynamicObject) null, systemType);
    }

    /**
     * For example, "eas" and "k3cloud" map to themselves, while any other value, including null,
     * maps to "self".
     */
    private static String getSystemType(String connectErp) {
        return "eas".equals(connectErp) || "k3cloud".equals(connectErp) ? connectErp : "self";
    }
}
