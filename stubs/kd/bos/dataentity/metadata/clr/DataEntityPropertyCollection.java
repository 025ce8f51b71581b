// Stand-in for the form platform: the properties of an entity type, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> map = new LinkedHashMap<>();

    public IDataEntityProperty get(String name) {
        return map.get(name);
    }

    public boolean containsKey(String name) {
        return map.containsKey(name);
    }

    public void add(IDataEntityProperty property) {
        map.put(property.getName(), property);
    }

    public int size() {
        return map.size();
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return new ArrayList<>(map.values()).iterator();
    }
}
