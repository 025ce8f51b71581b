// Stand-in for the form platform: a typed property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The value a record shows for this property until one is set. */
    public Object getDefaultValue() {
        if (propertyType == String.class) {
            return "";
        }
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (propertyType == Long.class) {
            return 0L;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        return null;
    }

    /** Converts a value set from outside (text, number) to this property's type. */
    public Object convert(Object value) {
        if (value == null || propertyType == null || propertyType.isInstance(value)) {
            return value;
        }
        String text = String.valueOf(value).trim();
        if (propertyType == BigDecimal.class) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (propertyType == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (propertyType == Long.class) {
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        }
        if (propertyType == Integer.class) {
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        }
        if (propertyType == String.class) {
            return text;
        }
        if (propertyType == Date.class) {
            return kd.bos.standin.Values.toDate(value);
        }
        return value;
    }
}
