// Stand-in for the form platform: value conversion and comparison shared by records, filters and queries.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MulBasedataProp;

public final class Values {

    private Values() {
    }

    public static long toLong(Object value) {
        value = key(value);
        if (value == null) {
            return 0L;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        value = key(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static BigDecimal toDecimal(Object value) {
        value = key(value);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        return null;
    }

    /** A value reduced to what it compares by: ids for records, text, BigDecimal for numbers. */
    public static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LocaleString || value instanceof Enum || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    public static int compare(Object left, Object right) {
        Object a = key(left);
        Object b = key(right);
        if (a == null) {
            a = emptyLike(b);
        }
        if (b == null) {
            b = emptyLike(a);
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return toDecimal(a == "" ? 0 : a).compareTo(toDecimal(b == "" ? 0 : b));
            } catch (NumberFormatException e) {
                // 非数字文本按文本比较
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object emptyLike(Object other) {
        if (other instanceof BigDecimal) {
            return BigDecimal.ZERO;
        }
        if (other instanceof String) {
            return "";
        }
        return other instanceof Boolean ? Boolean.FALSE : null;
    }

    public static boolean eq(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** The elements of an array, a collection or a single value. */
    public static Collection<?> many(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(value);
            Object[] items = new Object[length];
            for (int i = 0; i < length; i++) {
                items[i] = java.lang.reflect.Array.get(value, i);
            }
            return Arrays.asList(items);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** Builds the rows of a multi-select base-data field from ids, records or rows. */
    public static DynamicObjectCollection mulBasedata(DynamicObject owner, MulBasedataProp property, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), owner);
        for (Object item : many(value instanceof String ? ((String) value).split(",") : value)) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            Object ref = item instanceof DynamicObject ? item : Store.reference(property.getBaseEntityId(), item);
            if (ref != null) {
                rows.addNew().set("fbasedataid", ref);
            }
        }
        return rows;
    }
}
