// Stand-in for the form platform: the data model of a form; setting a value raises propertyChanged unless initialising or unchanged.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    protected DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private Consumer<PropertyChangedArgs> changeListener = args -> { };

    protected AbstractFormDataModel(String entity) {
        this.type = Store.type(entity);
        this.data = new DynamicObject(type);
    }

    /** Who hears value changes (the view, which passes them to its plugins). */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub, and the held record is returned as it is, whereas
        // the platform uses it to decide whether entry rows are loaded with the record.
        return data;
    }

    /** Replaces the model's record (loading, copying). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void createNewData() {
        // Only an empty record of the type is set here, and no createNewData plugin events are
        // raised, unlike the platform, which raises them when a new bill is made.
        setDataEntity(new DynamicObject(type));
    }

    /** The entry holding a field, or null for a header field. */
    public String entryOf(String name) {
        DynamicProperty header = type.getProperty(name);
        if (header != null || data.values().containsKey(name)) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return property.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return type.grow(name, null);
        }
        return ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(name);
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject target = getEntryRowEntity(entry, row);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        ChangeData change = change(target, name, value, entry == null ? 0 : row);
        if (change != null && initDepth == 0) {
            changeListener.accept(new PropertyChangedArgs(target.getDataEntityType().getProperty(name),
                    new ChangeData[] {change}));
        }
    }

    /** Sets a value on a record; the change, or null when the value stays the same. */
    private ChangeData change(DynamicObject target, String name, Object value, int row) {
        Object oldValue = target.get(name);
        target.set(name, value);
        Object newValue = target.get(name);
        if (Objects.equals(comparable(oldValue), comparable(newValue))) {
            return null;
        }
        dataChanged = true;
        return new ChangeData(row, oldValue, newValue, target);
    }

    /** A batch fill (or a paste) of one value into several rows of an entry field: one change event for all the changed rows. */
    public void batchFillValue(String name, Object value, int... rows) {
        String entry = entryOf(name);
        List<ChangeData> changes = new ArrayList<>();
        for (int row : rows) {
            ChangeData change = change(getEntryRowEntity(entry, row), name, value, row);
            if (change != null) {
                changes.add(change);
            }
        }
        if (!changes.isEmpty() && initDepth == 0) {
            changeListener.accept(new PropertyChangedArgs(getProperty(name), changes.toArray(new ChangeData[0])));
        }
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> keys = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                keys.add(comparable(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return keys;
        }
        Object key = Values.key(value);
        return key instanceof BigDecimal ? ((BigDecimal) key).stripTrailingZeros() : key;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /** The same as getEntryEntity. */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return getEntryRowCount(entryKey) == 0 ? -1 : currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // The row is appended with no row-added event to plugins, unlike the platform, whose model
        // raises one after a new entry row.
        getEntryEntity(entryKey).addNew();
        dataChanged = true;
        return getEntryRowCount(entryKey) - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            setter.getRows().get(i).forEach(row::set);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
