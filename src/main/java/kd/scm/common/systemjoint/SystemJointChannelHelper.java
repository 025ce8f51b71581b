/*
 * Looks up data channels in pbd_scdatachannel. One method finds the default channel's id. The
 * other finds a channel whose connecterp is "0", preferring the default among them. Both load in
 * id order, so ties resolve to the smallest id.
 */
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统对接数据通道助手。
 * 数据通道为基础资料 pbd_scdatachannel：number、name、isdefault（Boolean，默认通道，至多一个）、
 * connecterp（对接系统，取值同采购参数 connecterp："0" 本系统，"eas"，"k3cloud"）、isclink（集成连接）。
 */
public class SystemJointChannelHelper {

    private static final String CHANNEL = "pbd_scdatachannel";

    /**
     * 默认数据通道（isdefault 为是）的 id 文本，无则 null。
     */
    public static String getDefaultJointChannelId() {
        // Ordered by id, so if several rows were flagged default, the one with the smallest id
        // wins.
        DynamicObject[] channels = BusinessDataServiceHelper.load(CHANNEL, "id",
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)}, "id");
        // The key is returned as text, for example "1001" rather than a Long.
        return channels.length == 0 ? null : String.valueOf(channels[0].getPkValue());
    }

    /**
     * 本系统内部链路的数据通道（connecterp 为 "0"），有多个时优先默认通道；无则 null。
     */
    public static DynamicObject getCosmicJointDataChannel() {
        DynamicObject[] channels = BusinessDataServiceHelper.load(CHANNEL, "id,number,name,isdefault",
                new QFilter[] {new QFilter("connecterp", "=", "0")}, "id");
        // Scans in id order and returns the first matching channel that is flagged default.
        for (DynamicObject channel : channels) {
            if (channel.getBoolean("isdefault")) {
                return channel;
            }
        }
        // With no default among them, the internal channel with the smallest id is returned.
        return channels.length == 0 ? null : channels[0];
    }
}
