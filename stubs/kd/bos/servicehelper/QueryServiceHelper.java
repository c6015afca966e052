// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries over the saved objects: one row a bill, or, when entry fields ("entry.field") are
 * selected, one row per entry row that passes the filters on that entry; references as their ids.
 */
public class QueryServiceHelper {

    /**
     * The algoKey argument is ignored in this stub, whereas the platform uses it to name the
     * DataSet it builds.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        Map<String, List<String>> fieldsByEntry = new LinkedHashMap<>();
        for (String field : selectFields.trim().split("\\s*,\\s*")) {
            int dot = field.indexOf('.');
            fieldsByEntry.computeIfAbsent(dot < 0 ? "" : field.substring(0, dot), e -> new ArrayList<>())
                    .add(field.substring(dot + 1));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : ORM.create().query(entityName, filters)) {
            List<Map<String, Object>> billRows = List.of(new HashMap<>());
            for (Map.Entry<String, List<String>> entry : fieldsByEntry.entrySet()) {
                String name = entry.getKey();
                List<DynamicObject> sources = new ArrayList<>();
                if (name.isEmpty()) {
                    sources.add(bill);
                } else {
                    bill.getDynamicObjectCollection(name).stream()
                            .filter(row -> filters == null || List.of(filters).stream().allMatch(f -> f.testEntry(name, row)))
                            .forEach(sources::add);
                }
                if (sources.isEmpty()) {
                    sources.add(null);
                }
                List<Map<String, Object>> joined = new ArrayList<>();
                for (Map<String, Object> billRow : billRows) {
                    for (DynamicObject source : sources) {
                        Map<String, Object> row = new HashMap<>(billRow);
                        entry.getValue().forEach(f -> row.put(name.isEmpty() ? f : name + "." + f, value(source, f)));
                        joined.add(row);
                    }
                }
                billRows = joined;
            }
            rows.addAll(billRows);
        }
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<Map<String, Object>> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return new DataSet(rows.stream().map(Row::new).collect(Collectors.toList()));
    }

    private static Object value(DynamicObject source, String field) {
        Object value = source == null ? null : source.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
