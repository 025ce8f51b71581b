// Stand-in for the form platform: the in-memory database (records per entity, generated ids, entity types, filters and flat queries).
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long nextId = 100000000000L;

    private Store() {
    }

    /** Empties the database and forgets the entity types grown so far. */
    public static synchronized void reset() {
        TYPES.clear();
        TABLES.clear();
        nextId = 100000000000L;
    }

    /**
     * Ids here count up by one from a fixed start and restart on reset, so two sessions hand out
     * the same ids, while the platform's generated ids are unique across the whole system.
     */
    public static synchronized long newId() {
        return ++nextId;
    }

    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity(entity), name -> {
            MainEntityType type = new MainEntityType(name);
            type.registerProperty(new DynamicProperty("id", Long.class));
            FormMeta.applyFields(name, type);
            return type;
        });
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity(entity), k -> new LinkedHashMap<>());
    }

    /** The entity a form id stands for: the one its metadata names, else the id itself. */
    private static String entity(String formId) {
        FormMeta meta = FormMeta.of(formId);
        return meta == null ? formId : meta.entity;
    }

    /** The stored record an id stands for (in that entity, or in any when the entity is unknown); null for 0, "" or a missing id. */
    public static synchronized DynamicObject reference(String entity, Object id) {
        long pk;
        try {
            pk = Values.toLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        if (pk == 0L) {
            return null;
        }
        if (entity != null) {
            return table(entity).get(pk);
        }
        for (Map<Long, DynamicObject> rows : TABLES.values()) {
            if (rows.containsKey(pk)) {
                return rows.get(pk);
            }
        }
        return null;
    }

    /** Saves records: new ones and new entry rows get ids, references point at stored records; returns the ids. */
    public static synchronized Object[] save(DynamicObject[] records) {
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            DynamicObject record = records[i];
            assignIds(record);
            DynamicObject copy = copy(record);
            copy.getDataEntityState().setFromDatabase(true);
            Map<Long, DynamicObject> table = table(record.getDataEntityType().getName());
            Long id = Values.toLong(record.getPkValue());
            DynamicObject stored = table.get(id);
            if (stored == null) {
                table.put(id, copy);
            } else {
                // An existing stored object is updated in place, so every object earlier returned
                // by reference or select shows the new values at once, unlike objects loaded from
                // a real database, which keep the values they were read with.
                stored.values().clear();
                stored.values().putAll(copy.values());
                for (Object value : stored.values().values()) {
                    if (value instanceof DynamicObjectCollection) {
                        ((DynamicObjectCollection) value).setParent(stored);
                    }
                }
            }
            record.getDataEntityState().setFromDatabase(true);
            ids[i] = id;
        }
        return ids;
    }

    private static void assignIds(DynamicObject record) {
        if (Values.toLong(record.getPkValue()) == 0L) {
            record.set("id", newId());
        }
        for (Map.Entry<String, Object> entry : new ArrayList<>(record.values().entrySet())) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection && !(record.getDataEntityType().getProperty(entry.getKey()) instanceof MulBasedataProp)) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    seq++;
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = table(ref.getDataEntityType().getName()).get(Values.toLong(ref.getPkValue()));
                if (stored != null) {
                    record.values().put(entry.getKey(), stored);
                }
            }
        }
    }

    /** A deep copy: own values and entries are copied, references keep pointing at the same records. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copy.setParent(source.getParent());
        for (Map.Entry<String, Object> entry : source.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = copy(row);
                    rowCopy.setParent(copy);
                    copies.add(rowCopy);
                }
                value = copies;
            }
            copy.values().put(entry.getKey(), value);
        }
        copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        return copy;
    }

    /** The stored records of an entity that pass the filters (not copies). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (test(filters, record, new HashMap<>())) {
                result.add(record);
            }
        }
        return result;
    }

    /** Copies of the records of an entity that pass the filters, sorted by orderBy. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : select(entity, filters)) {
            result.add(copy(record));
        }
        sort(result, orderBy);
        return result;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> doomed = select(entity, filters);
        for (DynamicObject record : doomed) {
            table(entity).remove(Values.toLong(record.getPkValue()));
        }
        return doomed.size();
    }

    /** A flat query: one row per record, or per entry row when entry fields are selected; references give ids. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return query(entity, fields, filters, orderBy, top, false);
    }

    /** A flat query whose reference columns hold the referenced records (as a list's rows do) when references is true. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top,
            boolean references) {
        MainEntityType type = type(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        Set<String> entries = new LinkedHashSet<>();
        for (String field : (fields == null || fields.trim().isEmpty() ? "id" : fields).split(",")) {
            String[] words = field.trim().split("\\s+");
            String path = words[0];
            String alias = words[words.length - 1];
            columns.add(new String[] {path, alias});
            DynamicProperty property = walkType(type, path, entries);
            rowType.registerProperty(references && property instanceof BasedataProp
                    ? new BasedataProp(alias, ((BasedataProp) property).getBaseEntityId()) : rowProperty(alias, property));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<DynamicObject> records = new ArrayList<>(table(entity).values());
        // 先按记录排序（排序字段可不在所选列中），下面按列再排时相等的行保持此序
        sort(records, orderBy);
        for (DynamicObject record : records) {
            for (Map<String, DynamicObject> binding : expand(record, entries, new HashMap<>())) {
                if (!test(filters, record, binding)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    List<Object> values = resolve(record, column[0], binding);
                    Object value = values.isEmpty() ? null : values.get(0);
                    if (value instanceof DynamicObject && !references) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof LocaleString) {
                        value = value.toString();
                    }
                    row.values().put(column[1], value);
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static DynamicProperty rowProperty(String alias, DynamicProperty source) {
        if (source instanceof DecimalProp) {
            return new DecimalProp(alias);
        }
        if (source instanceof BasedataProp || (source != null && "id".equals(source.getName()))) {
            return new DynamicProperty(alias, Long.class);
        }
        return new DynamicProperty(alias, source == null || source instanceof EntryProp ? null : source.getPropertyType());
    }

    /** Follows a path through the entity type, noting the entries it passes; returns the last property. */
    private static DynamicProperty walkType(DynamicObjectType type, String path, Set<String> entries) {
        String[] segments = path.split("\\.");
        String prefix = "";
        DynamicProperty property = null;
        for (int i = 0; i < segments.length && type != null; i++) {
            property = type.getProperty(segments[i]);
            prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            if (property instanceof MulBasedataProp || property == null) {
                type = null;
            } else if (property instanceof EntryProp) {
                type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (i < segments.length - 1) {
                    entries.add(prefix);
                }
            } else {
                type = property instanceof BasedataProp ? type(((BasedataProp) property).getBaseEntityId()) : null;
            }
        }
        return property;
    }

    /** Every combination of one row per entry (none for an empty entry). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject record, Collection<String> entries, Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>(bound));
        for (String entry : entries) {
            if (bound.containsKey(entry)) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                int dot = entry.lastIndexOf('.');
                Object owner = dot < 0 ? record : binding.get(entry.substring(0, dot));
                DynamicObjectCollection rows = owner instanceof DynamicObject
                        ? ((DynamicObject) owner).getDynamicObjectCollection(dot < 0 ? entry : entry.substring(dot + 1)) : null;
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(entry, null);
                    next.add(copy);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> copy = new HashMap<>(binding);
                        copy.put(entry, row);
                        next.add(copy);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    /** The values a path reaches from a record: one per multi-select or unbound entry row. */
    public static List<Object> resolve(DynamicObject record, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        walk(record, path.trim().split("\\."), 0, "", binding, out);
        return out;
    }

    private static void walk(Object current, String[] segments, int i, String prefix, Map<String, DynamicObject> binding, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (i == segments.length) {
                    out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
                } else {
                    walk(row, segments, i, prefix, binding, out);
                }
            }
            return;
        }
        if (i == segments.length || !(current instanceof DynamicObject)) {
            out.add(i == segments.length ? current : null);
            return;
        }
        DynamicObject record = (DynamicObject) current;
        String path = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
        if (binding.containsKey(path)) {
            walk(binding.get(path), segments, i + 1, path, binding, out);
            return;
        }
        String rest = String.join(".", java.util.Arrays.copyOfRange(segments, i, segments.length));
        if (i < segments.length - 1 && record.values().containsKey(rest)) {
            out.add(record.values().get(rest));
            return;
        }
        walk(record.get(segments[i]), segments, i + 1, path, binding, out);
    }

    public static boolean test(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, record, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter filter, DynamicObject record, Map<String, DynamicObject> binding) {
        boolean result = leaf(filter, record, binding);
        for (Object[] nest : filter.getNests()) {
            boolean other = test((QFilter) nest[1], record, binding);
            result = "OR".equals(nest[0]) ? result || other : result && other;
        }
        return result;
    }

    private static boolean leaf(QFilter filter, DynamicObject record, Map<String, DynamicObject> binding) {
        if (filter.getExpression() != null) {
            Set<String> entries = new LinkedHashSet<>();
            for (String path : Expression.paths(filter.getExpression())) {
                walkType(record.getDataEntityType(), path, entries);
            }
            for (Map<String, DynamicObject> rows : expand(record, entries, binding)) {
                if (Expression.test(filter.getExpression(), filter.getValue(), path -> first(resolve(record, path, rows)))) {
                    return true;
                }
            }
            return false;
        }
        if (filter.getProperty() == null) {
            return true;
        }
        for (Object value : resolve(record, filter.getProperty(), binding)) {
            if (compare(value, filter.getCP(), filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** One comparison of a stored value with a filter value. */
    public static boolean compare(Object value, String cp, Object expected) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
            case "==":
                return Values.eq(value, expected);
            case "!=":
            case "<>":
                return !Values.eq(value, expected);
            case ">":
                return Values.compare(value, expected) > 0;
            case ">=":
                return Values.compare(value, expected) >= 0;
            case "<":
                return Values.compare(value, expected) < 0;
            case "<=":
                return Values.compare(value, expected) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : Values.many(expected)) {
                    found |= Values.eq(value, item);
                }
                return found == "in".equals(op);
            case "like":
            case "not like":
                String regex = "\\Q" + String.valueOf(expected).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
                boolean like = value != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                        .matcher(String.valueOf(Values.key(value))).matches();
                return like == "like".equals(op);
            case "is null":
                return value == null || "".equals(value);
            case "is not null":
                return value != null && !"".equals(value);
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    /** Sorts records or rows by "field [asc|desc], ...". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> Values.compare(first(resolve(a, words[0], new HashMap<>())),
                    first(resolve(b, words[0], new HashMap<>())));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    /** Sums a decimal column over rows. */
    public static BigDecimal sum(List<DynamicObject> rows, String column) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal value = Values.toDecimal(row.get(column));
            total = value == null ? total : total.add(value);
        }
        return total;
    }
}
