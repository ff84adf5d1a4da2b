// Stand-in for the host platform: a filter on a row's (dotted) property, and-chained.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean test(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        boolean match;
        switch (cp) {
            case "=":
                match = same(actual, value);
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
                Object target = actual;
                match = values.stream().anyMatch(v -> same(target, v));
                break;
            // Only "=" and "in" are handled here; the platform's QFilter also accepts other
            // operators such as ">", "<" and "like", which this stub rejects with an exception.
            default:
                throw new UnsupportedOperationException(cp);
        }
        return match && ands.stream().allMatch(f -> f.test(row));
    }

    // 数值按值比较（Integer 1 等于 Long 1）
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }
}
