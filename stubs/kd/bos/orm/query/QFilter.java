// Stand-in for the form platform: a query condition (field, compare type, value), chained with and/or and evaluated by the stand-in store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private String expression;
    private final List<Object[]> nests = new ArrayList<>();

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition written as an expression, such as "a.qty>(a.x+a.y)" or "a.qty > ?". */
    public static QFilter of(String expression, Object... params) {
        QFilter filter = new QFilter();
        filter.expression = expression;
        filter.value = params;
        return filter;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    /** The chained conditions, each {"AND" or "OR", QFilter}, applied from left to right. */
    public List<Object[]> getNests() {
        return nests;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value instanceof Object[] || value instanceof Iterable ? new ArrayList<>(Values.many(value)) : value);
        map.put("expression", expression);
        List<Map<String, Object>> chained = new ArrayList<>();
        for (Object[] nest : nests) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("op", nest[0]);
            item.put("filter", ((QFilter) nest[1]).toMap());
            chained.add(item);
        }
        map.put("nests", chained);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter();
        filter.property = (String) map.get("property");
        filter.cp = (String) map.get("cp");
        filter.expression = (String) map.get("expression");
        filter.value = filter.expression != null && map.get("value") instanceof List
                ? ((List<Object>) map.get("value")).toArray() : map.get("value");
        Object chained = map.get("nests");
        if (chained instanceof List) {
            for (Object item : (List<Object>) chained) {
                Map<String, Object> nest = (Map<String, Object>) item;
                filter.nests.add(new Object[] {nest.get("op"), fromMap((Map<String, Object>) nest.get("filter"))});
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(expression != null ? expression
                : property == null ? "1=1" : property + " " + cp + " " + (value instanceof Object[] || value instanceof Iterable ? Values.many(value) : value));
        for (Object[] nest : nests) {
            text.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return text.toString();
    }
}
