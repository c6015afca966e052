// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Conditions joined by "and". A property may be an entry path such as "entry.field": a bill passes
 * when one of its entry rows passes all of this filter's conditions on that entry. A reference
 * compares by its id.
 */
public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        if (!QCP.equals.equals(cp) && !QCP.in.equals(cp)) {
            throw new UnsupportedOperationException(cp);
        }
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    public boolean test(DynamicObject bill) {
        for (Object[] condition : conditions) {
            String property = (String) condition[0];
            int dot = property.indexOf('.');
            boolean passes = dot < 0 ? compare(bill.get(property), condition)
                    : bill.getDynamicObjectCollection(property.substring(0, dot)).stream()
                            .anyMatch(row -> testEntry(property.substring(0, dot), row));
            if (!passes) {
                return false;
            }
        }
        return true;
    }

    /** Whether an entry row passes this filter's conditions on that entry. */
    public boolean testEntry(String entry, DynamicObject row) {
        return conditions.stream().filter(c -> ((String) c[0]).startsWith(entry + "."))
                .allMatch(c -> compare(row.get(((String) c[0]).substring(entry.length() + 1)), c));
    }

    private static boolean compare(Object actual, Object[] condition) {
        Object id = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        Collection<?> values = QCP.in.equals(condition[1]) ? (Collection<?>) condition[2] : List.of(condition[2]);
        return id != null && values.stream().anyMatch(value -> String.valueOf(value).equals(id.toString()));
    }
}
