/*
 * Gathers null-tolerant helpers over iterables, iterators and lists: each loops once in iteration
 * order, calls one of the small functional interfaces declared here per item and collects into a
 * new ArrayList, array or string. Callback adapts to Runner so it can be handed to forEach. Only
 * the source collection is null-checked; a null callback throws on the first item.
 */
package jp.ralvovik.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ralvovik.v2.util.Tuple2;

/**
 * Small list helpers. A null collection gives an empty result (null for findFirst).
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public interface Predicate<T> {
        boolean apply(T item);
    }

    public interface Mapper<F, T> {
        T map(F from);
    }

    public interface StringMapper<T> {
        String map(T item);
    }

    public interface IntMapper<T> {
        int getInt(T item);
    }

    /**
     * A forEach callback written as onEach.
     */
    public interface Callback<T> extends Runner<T> {
        /**
         * Implementers supply only onEach; the default run forwards to it, so a Callback fits
         * wherever a Runner is expected.
         */
        void onEach(T item);

        @Override
        default void run(T item) {
            onEach(item);
        }
    }

    public static <T> void forEach(Iterable<? extends T> items, Runner<? super T> callback) {
        // A null source is a no-op; with a non-empty source a null callback throws
        // NullPointerException on the first item.
        if (items == null) return;
        for (T item : items) {
            callback.run(item);
        }
    }

    public static <T> void forEach(Iterator<? extends T> it, Runner<? super T> callback) {
        if (it == null) return;
        while (it.hasNext()) {
            callback.run(it.next());
        }
    }

    /**
     * Returns null both when nothing matches and when the first match is itself null, so the two
     * cases look the same to callers.
     */
    public static <T> T findFirst(Iterable<? extends T> items, Predicate<? super T> predicate) {
        if (items == null) return null;
        for (T item : items) {
            if (predicate.apply(item)) return item;
        }
        return null;
    }

    public static <T> List<T> filter(Iterable<? extends T> items, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        if (items == null) return result;
        for (T item : items) {
            if (predicate.apply(item)) result.add(item);
        }
        return result;
    }

    /**
     * Keeps exactly one result per input, in order, including null results from the mapper.
     */
    public static <F, T> List<T> map2(Iterable<? extends F> items, Mapper<? super F, ? extends T> mapper) {
        List<T> result = new ArrayList<>();
        if (items == null) return result;
        for (F item : items) {
            result.add(mapper.map(item));
        }
        return result;
    }

    public static <T> String[] mapToStrings(Iterable<? extends T> items, StringMapper<? super T> mapper) {
        List<String> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                result.add(mapper.map(item));
            }
        }
        // toArray with a zero-length array allocates a correctly sized String[]; a null or empty
        // source gives a zero-length array, never null.
        return result.toArray(new String[0]);
    }

    public static <T> int[] mapToInts(Iterable<? extends T> items, IntMapper<? super T> mapper) {
        List<Integer> values = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                values.add(mapper.getInt(item));
            }
        }
        // Values are boxed into a list first because an Iterable gives no count up front, then
        // copied into an exact-size int[].
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static <T> List<T> mapInts(int[] values, Mapper<? super Integer, ? extends T> mapper) {
        List<T> result = new ArrayList<>();
        if (values == null) return result;
        for (int v : values) {
            // Each int is boxed to Integer to fit the Mapper's type.
            result.add(mapper.map(v));
        }
        return result;
    }

    /**
     * Index of the first item that matches, or -1.
     */
    public static <T> int indexOf(Iterable<? extends T> items, Predicate<? super T> predicate) {
        if (items == null) return -1;
        int i = 0;
        for (T item : items) {
            if (predicate.apply(item)) return i;
            // Counts positions in iteration order, e.g. items [a, b, c] matching on c give 2.
            i++;
        }
        return -1;
    }

    public static <T> int count(Iterable<? extends T> items, Predicate<? super T> predicate) {
        int n = 0;
        if (items == null) return n;
        for (T item : items) {
            if (predicate.apply(item)) n++;
        }
        return n;
    }

    public static <T> T firstOrDefault(List<? extends T> items, T def) {
        // Returns def both for a null and an empty list; a null first element is returned as it
        // is, not replaced by def.
        return items == null || items.isEmpty() ? def : items.get(0);
    }

    public static <T> List<T> toList(Iterator<? extends T> it) {
        List<T> result = new ArrayList<>();
        if (it == null) return result;
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * The first n items (n clamped to 0..size) as a new list.
     */
    public static <T> List<T> take(List<? extends T> items, int n) {
        if (items == null) return new ArrayList<>();
        // Example: size 5 with n = 3 gives end 3, n = 9 gives 5, n = -2 gives 0, so subList never
        // gets an out-of-range index.
        int end = Math.max(0, Math.min(n, items.size()));
        // subList is a view backed by items; copying it detaches the result, so later changes to
        // either list do not affect the other.
        return new ArrayList<T>(items.subList(0, end));
    }

    /**
     * Pairs items by index; the shorter list sets the length.
     */
    public static <A, B> List<Tuple2<A, B>> zip(List<? extends A> a, List<? extends B> b) {
        List<Tuple2<A, B>> result = new ArrayList<>();
        if (a == null || b == null) return result;
        // Example: sizes 3 and 5 give 3 pairs; the extra items of the longer list are dropped.
        int n = Math.min(a.size(), b.size());
        for (int i = 0; i < n; i++) {
            result.add(new Tuple2<A, B>(a.get(i), b.get(i)));
        }
        return result;
    }

    /**
     * prefix + the items' String.valueOf joined by sep + suffix; a null prefix or suffix is "".
     */
    public static String join(Iterable<?> items, String prefix, String sep, String suffix) {
        StringBuilder sb = new StringBuilder(prefix != null ? prefix : "");
        boolean first = true;
        if (items != null) {
            for (Object item : items) {
                // The separator goes before every item but the first, so [1, 2] with "(", ",", ")"
                // gives "(1,2)", an empty source gives just prefix plus suffix, and a null item is
                // written as "null".
                if (!first) sb.append(sep);
                sb.append(String.valueOf(item));
                first = false;
            }
        }
        sb.append(suffix != null ? suffix : "");
        return sb.toString();
    }

    public static <T> String joinMapped(Iterable<? extends T> items, StringMapper<? super T> mapper, String prefix, String sep, String suffix) {
        List<String> mapped = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                mapped.add(mapper.map(item));
            }
        }
        // Maps every item first and then reuses join, so the output format matches join exactly.
        return join(mapped, prefix, sep, suffix);
    }

    public static boolean isValidIndex(List<?> list, int i) {
        return list != null && i >= 0 && i < list.size();
    }

    /**
     * The smallest value, or NaN for an empty list.
     */
    public static double minDouble(List<Double> values) {
        double result = Double.NaN;
        if (values == null) return result;
        for (Double v : values) {
            // The NaN check seeds the result with the first value, and a later NaN fails the
            // comparison, so NaN elements are skipped: [NaN, 3, 1] gives 1, all-NaN gives NaN; a
            // null element throws on unboxing.
            if (Double.isNaN(result) || v < result) result = v;
        }
        return result;
    }

    /**
     * The largest value, or NaN for an empty list.
     */
    public static double maxDouble(List<Double> values) {
        double result = Double.NaN;
        if (values == null) return result;
        for (Double v : values) {
            // Mirrors minDouble with the comparison reversed, e.g. [2, NaN, 5] gives 5.
            if (Double.isNaN(result) || v > result) result = v;
        }
        return result;
    }
}
