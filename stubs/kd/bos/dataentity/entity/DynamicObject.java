// Stand-in for the form platform: a dynamic record holding its values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values set so far (the stand-in's own access for copying and querying). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty property = type.getProperty(name);
        if (property instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        if (property != null) {
            return property.getDefaultValue();
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (type.getProperty(base) instanceof BasedataProp || values.get(base) instanceof DynamicObject) {
                Object ref = get(base);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                head = ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object ref = values.get("fbasedataid");
        if (ref instanceof DynamicObject) {
            // 多选基础资料的行：其余属性取自所引用的资料
            return ((DynamicObject) ref).get(name);
        }
        // An unknown name gives null in this stub, unlike the platform's DynamicObject, which
        // throws for a property its type does not define.
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            String base = name.substring(0, name.length() - 3);
            if (type.getProperty(base) instanceof BasedataProp || values.get(base) instanceof DynamicObject) {
                set(base, value);
                return;
            }
        }
        // A name the type lacks is added as a new property here, whereas the platform's
        // DynamicObject throws on setting it.
        DynamicProperty property = type.grow(name, value);
        if (property instanceof MulBasedataProp) {
            value = Values.mulBasedata(this, (MulBasedataProp) property, value);
        } else if (property instanceof EntryProp) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
            }
        } else if (property instanceof BasedataProp) {
            if (value != null && !(value instanceof DynamicObject)) {
                value = Store.reference(((BasedataProp) property).getBaseEntityId(), value);
            }
        } else {
            value = property.convert(value);
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value == null && name.indexOf('.') > 0) {
            Object nested = get(name);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicProperty property = type.getProperty(name);
        DynamicObjectType itemType = property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        if (property == null) {
            type.registerProperty(new EntryProp(name, itemType));
        }
        values.put(name, rows);
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
