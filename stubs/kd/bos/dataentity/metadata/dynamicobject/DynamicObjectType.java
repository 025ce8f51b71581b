// Stand-in for the form platform: the type of a dynamic record (an entity, an entry or a query row); it grows as values are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    public void registerProperty(DynamicProperty property) {
        properties.add(property);
    }

    /** The property of that name, added with a type guessed from the value when the type does not know it yet. */
    public DynamicProperty grow(String propertyName, Object value) {
        DynamicProperty property = getProperty(propertyName);
        if (property == null) {
            if (value instanceof DynamicObjectCollection) {
                property = new EntryProp(propertyName, ((DynamicObjectCollection) value).getDynamicObjectType());
            } else if (value instanceof DynamicObject) {
                property = new BasedataProp(propertyName, ((DynamicObject) value).getDataEntityType().getName());
            } else if (value instanceof BigDecimal) {
                property = new DecimalProp(propertyName);
            } else if (value instanceof Collection || value instanceof Object[]) {
                property = new DynamicProperty(propertyName, Object.class);
            } else {
                property = new DynamicProperty(propertyName, value instanceof Date ? Date.class : null);
            }
            registerProperty(property);
        }
        return property;
    }
}
