// Stand-in for the form platform: the filterable columns of an entity (its fields, and number and name of its references).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    /**
     * withEntry is ignored here, so entry fields are always listed, unlike the platform, which
     * leaves them out when it is false.
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean withEntry) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(entityType, columns);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                addColumns(((EntryProp) property).getDynamicCollectionItemPropertyType(), columns);
            }
        }
        return columns;
    }

    private static void addColumns(DynamicObjectType type, List<Map<String, Object>> columns) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp) {
                columns.add(column(property.getName() + ".number"));
                columns.add(column(property.getName() + ".name"));
            } else if (!(property instanceof EntryProp)) {
                columns.add(column(property.getName()));
            }
        }
    }

    private static Map<String, Object> column(String fieldName) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        return column;
    }
}
