// Stand-in for the form platform: JSON serialisation (through json-lib).
package kd.bos.dataentity.serialization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Values;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

public class SerializationUtils {

    private static final JsonConfig CONFIG = new JsonConfig();

    static {
        JsonValueProcessor dates = new JsonValueProcessor() {
            @Override
            public Object processArrayValue(Object value, JsonConfig config) {
                return format(value);
            }

            @Override
            public Object processObjectValue(String key, Object value, JsonConfig config) {
                return format(value);
            }

            private Object format(Object value) {
                return value == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
        };
        CONFIG.registerJsonValueProcessor(Date.class, dates);
        CONFIG.registerJsonValueProcessor(java.sql.Timestamp.class, dates);
    }

    public static String toJsonString(Object value) {
        Object json = prepare(value);
        if (json instanceof Map) {
            return JSONObject.fromObject(json, CONFIG).toString();
        }
        if (json instanceof Collection) {
            return JSONArray.fromObject(json, CONFIG).toString();
        }
        return json == null ? "null" : JSONArray.fromObject(new Object[] {json}, CONFIG).toString().replaceAll("^\\[|\\]$", "");
    }

    private static Object prepare(Object value) {
        if (value instanceof QFilter) {
            return prepare(((QFilter) value).toMap());
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), prepare(v)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Values.many(value).forEach(v -> list.add(prepare(v)));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        String json = text.trim();
        if (json.startsWith("[")) {
            List<Object> list = (List<Object>) plain(JSONArray.fromObject(json));
            return (T) (Set.class.isAssignableFrom(type) ? new LinkedHashSet<>(list) : list);
        }
        if (json.startsWith("{")) {
            JSONObject object = JSONObject.fromObject(json);
            if (type == QFilter.class) {
                return (T) QFilter.fromMap((Map<String, Object>) plain(object));
            }
            if (Map.class.isAssignableFrom(type) || type == Object.class) {
                return (T) plain(object);
            }
            return (T) JSONObject.toBean(object, type);
        }
        return (T) plain(JSONArray.fromObject("[" + json + "]").get(0));
    }

    /** json-lib values turned into plain maps, lists and nulls. */
    public static Object plain(Object value) {
        if (value instanceof JSONNull) {
            return null;
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Object key : object.keySet()) {
                map.put((String) key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
