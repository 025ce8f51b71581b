/*
 * Reads values out of dynamic objects and their collections. It also builds comma-separated select
 * field lists from entity metadata, so a query can name every own field of the header or of one
 * entry without listing them by hand.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 动态对象工具。
 */
public class DynamicObjectUtil {

    /**
     * 多选基础资料各行所引用资料的 id。
     */
    public static Object[] getMulBaseDataOfId(DynamicObjectCollection col) {
        List<Object> ids = new ArrayList<>();
        // A null collection gives an empty array.
        for (DynamicObject row : col == null ? new DynamicObjectCollection() : col) {
            // Reads the referenced id through the row's "fbasedataid_id" property.
            ids.add(row.get("fbasedataid_id"));
        }
        return ids.toArray();
    }

    /**
     * 各行指定字段的 Long 值。
     */
    public static List<Long> col2ListId(DynamicObjectCollection col, String field) {
        List<Long> ids = new ArrayList<>(col.size());
        for (DynamicObject row : col) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * 属性名 → 值（仅本层属性）。
     */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only properties of the object's own type are read. Entry and reference values are put in
        // as they are, without expansion.
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            map.put(prop.getName(), obj.get(prop.getName()));
        }
        return map;
    }

    /**
     * 实体表头字段，以逗号连接（不含分录）；withId 为 true 时以 "id" 开头。
     */
    public static String getSelectfields(String entity, boolean withId) {
        // Entries are skipped, and "id" is added only as the optional first field.
        return fields(EntityMetadataCache.getDataEntityType(entity), "", withId ? "id" : "");
    }

    /**
     * 在已有字段后追加分录 entryKey 的字段（"entryKey.字段"）；withId 为 true 时含分录行 id。
     */
    public static String getEntrySelectfields(String selectFields, String entity, String entryKey, boolean withId) {
        // A missing entry property gives null here and leaves the given fields unchanged.
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entity).getProperty(entryKey);
        String own = entry == null ? "" : fields(entry.getDynamicCollectionItemPropertyType(), entryKey + ".",
                withId ? entryKey + ".id" : "");
        // ("id,billno", entity, "materialentry", true) gives
        // "id,billno,materialentry.id,materialentry.<each field>". An empty first argument returns
        // the entry fields alone.
        return selectFields == null || selectFields.isEmpty() ? own
                : own.isEmpty() ? selectFields : selectFields + "," + own;
    }

    private static String fields(DynamicObjectType type, String prefix, String first) {
        StringBuilder sb = new StringBuilder(first);
        for (IDataEntityProperty prop : type.getProperties()) {
            // The "id" property is skipped because the id, when wanted, is passed in as the first
            // field. Without this skip it would appear twice.
            if (!(prop instanceof EntryProp) && !"id".equals(prop.getName())) {
                sb.append(sb.length() == 0 ? "" : ",").append(prefix).append(prop.getName());
            }
        }
        return sb.toString();
    }
}
