/*
 * Reads entity metadata to decide which property holds the receiving organization of a bill.
 */
package kd.scm.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 单据字段辅助。
 */
public class BillAssistUtil {

    /**
     * 收货组织的属性路径：表头有 rcvorg 用 "rcvorg"，否则物料分录有 entryrcvorg 用 "materialentry.entryrcvorg"，
     * 再否则用 "org"。
     */
    public static String getReceiveOrgKey(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getProperties().containsKey("rcvorg")) {
            return "rcvorg";
        }
        Object entry = type.getProperty("materialentry");
        // The instanceof check also covers a missing materialentry, since a null property is not
        // an EntryProp, and the method falls through to "org".
        if (entry instanceof EntryProp && ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()
                .containsKey("entryrcvorg")) {
            return "materialentry.entryrcvorg";
        }
        return "org";
    }
}
