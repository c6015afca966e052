// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.extplugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Calls the extensions registered for an extension point, or the default plugin where none is. */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private final T defaultPlugin;
    private final List<T> extensions;

    private PluginProxy(T defaultPlugin, List<T> extensions) {
        this.defaultPlugin = defaultPlugin;
        this.extensions = extensions;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPointKey,
            Predicate<T> filter) {
        return new PluginProxy<>(defaultPlugin, EXTENSIONS.getOrDefault(extensionPointKey, List.of()).stream()
                .map(type::cast).filter(filter == null ? ext -> true : filter).collect(Collectors.toList()));
    }

    /** The host registers an extension under its extension point. */
    public static void register(String extensionPointKey, Object extension) {
        EXTENSIONS.computeIfAbsent(extensionPointKey, key -> new CopyOnWriteArrayList<>()).add(extension);
    }

    public static void unregister(String extensionPointKey, Object extension) {
        EXTENSIONS.getOrDefault(extensionPointKey, List.of()).remove(extension);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return (extensions.isEmpty() ? List.of(defaultPlugin) : extensions).stream().map(call).collect(Collectors.toList());
    }
}
