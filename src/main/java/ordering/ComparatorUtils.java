/*
 * Gathers the comparator helpers as static methods on one class. Each passes its arguments
 * straight to ComparatorSupport and returns that result unchanged, so the behaviour is defined
 * there.
 */
package ordering;

import sorting.SortKey;

import java.util.Comparator;

/**
 * Static entry points for the comparator helpers.
 */
public final class ComparatorUtils extends ComparatorUtilsBase {

    public static Comparator naturalOrder() {
        return ComparatorSupport.naturalOrder();
    }

    public static Comparator chainOf(SortKey... keys) {
        return ComparatorSupport.chainOf(keys);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int compareValues(Comparable left, Comparable right) {
        return ComparatorSupport.compareValues(left, right);
    }
}
