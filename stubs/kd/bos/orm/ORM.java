// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.orm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The in-memory data store: a copy of each saved object by entity type and id. */
public class ORM {
    private static final AtomicLong IDS = new AtomicLong(100000);
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return IDS.incrementAndGet();
    }

    /** Keeps a copy of the object; an object without an id gets a new one. */
    public synchronized void save(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", genLongId(obj.getEntityName()));
        }
        STORE.computeIfAbsent(obj.getEntityName(), name -> new LinkedHashMap<>()).put(obj.getPkValue(), obj.copy());
    }

    /** Copies of the saved objects of that type that pass every filter. */
    public synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Map.of()).values().stream()
                .filter(obj -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(obj)))
                .map(DynamicObject::copy).collect(Collectors.toList());
    }
}
