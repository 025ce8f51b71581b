// Stand-in for the form platform: an extension point, served by its default implementation and any registered extension.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginProxy<T> {

    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();

    private final List<T> plugins = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        if (defaultImpl != null) {
            proxy.plugins.add(defaultImpl);
        }
        for (Object extension : EXTENSIONS.getOrDefault(extensionPoint, new ArrayList<>())) {
            proxy.plugins.add((T) extension);
        }
        return proxy;
    }

    /** Registers an extension for an extension point (as a deployed extension would be). */
    public static void register(String extensionPoint, Object extension) {
        EXTENSIONS.computeIfAbsent(extensionPoint, k -> new ArrayList<>()).add(extension);
    }

    public static void reset() {
        EXTENSIONS.clear();
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
