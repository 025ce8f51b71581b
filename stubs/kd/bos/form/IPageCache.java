// Stand-in for the form platform: the per-page string cache.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(List<String> keys);

    Map<String, String> getAll();
}
