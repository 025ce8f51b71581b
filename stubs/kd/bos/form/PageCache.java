// Stand-in for the form platform: the per-page string cache, kept in memory.
package kd.bos.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
